/*
 * Set-menu line of the SETTING database, keyed by the pair SETITEMCODE and LISTNUMBER, so each
 * pair identifies one row. It is built empty, from a cursor or from JSON like the other tables.
 * Every specific column is required, and only UNITPRICECODE has a default.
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

/**
 * Because primaryKey takes an array here, the single strings on the other tables are Java
 * shorthand for one-element arrays.
 */
@TableInfo(database = "SETTING", tablename="CIB002", primaryKey = {"SETITEMCODE", "LISTNUMBER"})
public final class SetMenuDetail extends Table {

	public SetMenuDetail(Version.VERSION version) {
		super(version);		
	}

	public SetMenuDetail(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		
		parse(cursor);
	}
	
	public SetMenuDetail(Version.VERSION version, JSONObject jsonObject) throws CasioException {
		super(version);

		parse(jsonObject);
	}

	public static interface Fields extends Field.CommonFields {
		static final String SETITEMCODE = "SETITEMCODE";
		static final String LISTNUMBER = "LISTNUMBER";
		static final String ITEMCODE = "ITEMCODE";
		static final String ITEMCODETYPE = "ITEMCODETYPE";
		static final String UNITPRICECODE = "UNITPRICECODE";
	}

	@Override
	protected void defineFields() {
		addField(new CharacterField(Fields.SETITEMCODE, 6, false));
		// LISTNUMBER is stored as text, not a number, limited to two characters.
		addField(new CharacterField(Fields.LISTNUMBER, 2, false));
		addField(new CharacterField(Fields.ITEMCODE, 16, false));
		addField(new CharacterField(Fields.ITEMCODETYPE, 1, false));
		// UNITPRICECODE starts as "00" until it is set or parsed.
		addField(new CharacterField(Fields.UNITPRICECODE, 2, false, "00"));
		addField(new CharacterField(Fields.REMARKS, 128, true));
		// Common fields
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));				
	}

}
