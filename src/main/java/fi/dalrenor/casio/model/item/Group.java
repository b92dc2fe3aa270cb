/*
 * Group row of the SETTING database keyed by ITEMGRPCODE, built empty, from a cursor or from JSON.
 * Its columns are a required 6-character code, an optional 24-character name, remarks and the two
 * date-time fields.
 */
package fi.dalrenor.casio.model.item;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;

import org.json.JSONObject;

@TableInfo(database = "SETTING", tablename="CIA003", primaryKey = "ITEMGRPCODE")
public final class Group extends Table {
	public Group(Version.VERSION version) {
		super(version);		
	}

	public Group(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		
		parse(cursor);
	}
	
	public Group(Version.VERSION version, JSONObject jsonObject) throws CasioException {
		super(version);		
		parse(jsonObject);
	}

	public static interface Fields extends Field.CommonFields {
		static final String ITEMGRPCODE = "ITEMGRPCODE";
		static final String ITEMGRPNAME = "ITEMGRPNAME";
	}
	
	@Override
	protected void defineFields() {			
		// No column here has a default, so a new Group holds nulls until its values are set or
		// parsed.
		addField(new CharacterField(Fields.ITEMGRPCODE, 6, false));		
		addField(new CharacterField(Fields.ITEMGRPNAME, 24, true));		
		addField(new CharacterField(Fields.REMARKS, 128, true));
		// Common fields		
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));				
	}

}
