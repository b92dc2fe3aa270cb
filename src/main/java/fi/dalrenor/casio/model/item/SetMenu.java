/*
 * Set-menu header of the SETTING database keyed by SETITEMCODE, with the usual empty, cursor and
 * JSON constructors. Its columns are a required 6-character code, four optional names, a
 * one-character type, two numeric columns with defaults, remarks and the date-time pair.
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

@TableInfo(database = "SETTING", tablename="CIB001", primaryKey = "SETITEMCODE")
public final class SetMenu extends Table {
	public SetMenu(Version.VERSION version) {
		super(version);		
	}

	public SetMenu(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		
		parse(cursor);
	}
	
	public SetMenu(Version.VERSION version, JSONObject jsonObject) throws CasioException {
		super(version);

		parse(jsonObject);		
	}

	public static interface Fields extends Field.CommonFields {
		static final String SETITEMCODE = "SETITEMCODE";
		static final String SETITEMNAME = "SETITEMNAME";
		static final String SETITEMNAME2 = "SETITEMNAME2";
		static final String SETITEMNAME3 = "SETITEMNAME3";
		static final String SETITEMNAME4 = "SETITEMNAME4";
		static final String SETTYPE = "SETTYPE";
		static final String LISTMIN = "LISTMIN";
		static final String LISTMAX = "LISTMAX";
	}

	@Override
	protected void defineFields() {
		// The code is the primary key named in the annotation and is the only required text column
		// besides SETTYPE.
		addField(new CharacterField(Fields.SETITEMCODE, 6, false));
		addField(new CharacterField(Fields.SETITEMNAME, 24, true));
		addField(new CharacterField(Fields.SETITEMNAME2, 24, true));
		addField(new CharacterField(Fields.SETITEMNAME3, 24, true));
		addField(new CharacterField(Fields.SETITEMNAME4, 24, true));
		// SETTYPE must be non-null and at most one character long to pass validation.
		addField(new CharacterField(Fields.SETTYPE, 1, false));
		// LISTMIN and LISTMAX start at 0 and 9; both have size 2 and no scale, so getScale returns
		// -1 for them.
		addField(new NumberField(Fields.LISTMIN, 2, false, 0L));
		addField(new NumberField(Fields.LISTMAX, 2, false, 9L));
		addField(new CharacterField(Fields.REMARKS, 128, true));
		// Common fields
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));				
	}
}
