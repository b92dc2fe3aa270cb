/*
 * Department row of the SETTING database, keyed by ITEMDEPTCODE. The three constructors differ
 * only in source: an empty record, one read from a database cursor, or one read from a JSON
 * object. The cursor and JSON forms pass the version to Table before calling parse. defineFields
 * lists the columns, including the remarks and date-time names inherited from Field.CommonFields.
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
import fi.dalrenor.casio.model.fields.NumberField;

import org.json.JSONObject;

@TableInfo(database = "SETTING", tablename="CIA002", primaryKey = "ITEMDEPTCODE")
public final class Department extends Table {
	
	public Department(Version.VERSION version) {
		super(version);		
	}

	public Department(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		
		parse(cursor);
	}
	
	public Department(Version.VERSION version, JSONObject jsonObject) throws CasioException {
		super(version);

		parse(jsonObject);
	}

	/**
	 * Column names as constants; REMARKS, CREATEDATETIME and UPDATEDATETIME come from the extended
	 * CommonFields interface.
	 */
	public static interface Fields extends Field.CommonFields {		
		static final String ITEMDEPTCODE = "ITEMDEPTCODE";
		static final String UPPERDEPTCODE = "UPPERDEPTCODE";
		static final String ITEMDEPTNAME = "ITEMDEPTNAME";
		static final String ITEMGRPCODE = "ITEMGRPCODE";
		static final String LAYER = "LAYER";
	}

	@Override
	protected void defineFields() {
		addField(new CharacterField(Fields.ITEMDEPTCODE, 6, false));		
		addField(new CharacterField(Fields.ITEMDEPTNAME, 24, true));		
		addField(new CharacterField(Fields.ITEMGRPCODE, 6, true));		
		// LAYER and UPPERDEPTCODE carry defaults, so they start as 0 and "000000" and report
		// having a default value.
		addField(new NumberField(Fields.LAYER, 1, false, 0L));		
		addField(new CharacterField(Fields.UPPERDEPTCODE, 6, false, "000000"));
		addField(new CharacterField(Fields.REMARKS, 128, true));
		// Common fields
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));				
	}
}
