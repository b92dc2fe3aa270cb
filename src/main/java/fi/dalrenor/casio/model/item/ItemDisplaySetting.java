/*
 * Display-setting row of the SETTING database keyed by ITEMCODE, built empty, from a cursor or
 * from JSON. All four specific columns (item code, control type, theme and code) are required and
 * have no defaults. Each must therefore be set or parsed before its field validates, and remarks
 * is the only optional column.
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

@TableInfo(database = "SETTING", tablename="CSA005", primaryKey = "ITEMCODE")
public final class ItemDisplaySetting extends Table {
	public ItemDisplaySetting(Version.VERSION version) {
		super(version);		
	}

	public ItemDisplaySetting(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		
		parse(cursor);
	}
	
	public ItemDisplaySetting(Version.VERSION version, JSONObject jsonObject) throws CasioException {
		super(version);		
		parse(jsonObject);
	}

	public static interface Fields extends Field.CommonFields {
		static final String ITEMCODE = "ITEMCODE";
		static final String CONTROLTYPE = "CONTROLTYPE";
		static final String THEME = "THEME";		
		static final String CODE = "CODE";
	}

	@Override
	protected void defineFields() {
		addField(new CharacterField(Fields.ITEMCODE, 16, false));		
		// CONTROLTYPE allows up to 64 characters, the widest column here apart from remarks.
		addField(new CharacterField(Fields.CONTROLTYPE, 64, false));		
		addField(new CharacterField(Fields.THEME, 16, false));
		addField(new CharacterField(Fields.CODE, 16, false));		
		addField(new CharacterField(Fields.REMARKS, 128, true));
		// Common fields
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));				
	}
}
