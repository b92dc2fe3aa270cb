/*
 * Item row of the SETTING database keyed by ITEMCODE, with the same three ways to build it as the
 * other tables. defineFields declares twenty named columns, then generates price levels 2 through
 * 10 in a loop, then the cost, flag and set-item columns, and finally remarks and the two
 * date-time fields. Only the first price level and the fixed columns have constants in Fields; the
 * generated names exist only as strings built in the loop.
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

import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents Item setting table.
 */
@TableInfo(database = "SETTING", tablename="CIA001", primaryKey = "ITEMCODE")
public final class Item extends Table {
	
	public Item(Version.VERSION version) {
		super(version);		
	}

	public Item(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		
		parse(cursor);
	}
	
	public Item(Version.VERSION version, JSONObject jsonObject) throws CasioException {
		super(version);		
		parse(jsonObject);
	}

	public static interface Fields extends Field.CommonFields {
		static final String ITEMCODE = "ITEMCODE";
		static final String SCANCODE1 = "SCANCODE1";
		static final String SCANCODE2 = "SCANCODE2";		
		static final String ITEMNAME = "ITEMNAME";
		static final String ITEMNAME2 = "ITEMNAME2";
		static final String ITEMNAME3 = "ITEMNAME3";
		static final String ITEMNAME4 = "ITEMNAME4";
		static final String ITEMDEPTCODE = "ITEMDEPTCODE";
		static final String ITEMPARMCODE = "ITEMPARMCODE";
		static final String SETITEMCODE = "SETITEMCODE";
		static final String BOTTLERETURN = "BOTTLERETURN";
		static final String UNITWEIGHT = "UNITWEIGHT";		
		static final String UNITQTY = "UNITQTY";
		static final String UNITPRICE = "UNITPRICE";
		static final String UNITPRICENAME = "UNITPRICENAME";
		static final String TAXCODE_1 = "TAXCODE_1";
		static final String TAXCODE_2 = "TAXCODE_2";
		static final String TAXCODE_3 = "TAXCODE_3";
		static final String TAXCODE_4 = "TAXCODE_4";
		static final String TAXCODE_5 = "TAXCODE_5";
		static final String ITEMCOST = "ITEMCOST";
		static final String PROFITCOST = "PROFITCOST";
		static final String AUTOUPFLG = "AUTOUPFLG";
		static final String UNUSABLEFLG = "UNUSABLEFLG";
		static final String SETMAINFLG = "SETMAINFLG";
		static final String SETITEMCODE2 = "SETITEMCODE2";
		static final String SETITEMCODE3 = "SETITEMCODE3";
		static final String SETITEMCODE4 = "SETITEMCODE4";
		static final String SETITEMCODE5 = "SETITEMCODE5";
		static final String SETITEMCODE6 = "SETITEMCODE6";
		static final String PROPERTY = "PROPERTY";
	}
	
	@Override
	protected void defineFields() {
		addField(new CharacterField(Fields.ITEMCODE, 16, false));
		addField(new CharacterField(Fields.SCANCODE1, 16, true));
		addField(new CharacterField(Fields.SCANCODE2, 16, true));
		addField(new CharacterField(Fields.ITEMNAME, 24, true));
		addField(new CharacterField(Fields.ITEMNAME2, 24, true));
		addField(new CharacterField(Fields.ITEMNAME3, 24, true));
		addField(new CharacterField(Fields.ITEMNAME4, 24, true));
		// Department and parameter codes default to "000001", so a new item starts with those
		// values rather than null.
		addField(new CharacterField(Fields.ITEMDEPTCODE, 6, false, "000001"));
		addField(new CharacterField(Fields.ITEMPARMCODE, 6, false, "000001"));
		addField(new CharacterField(Fields.SETITEMCODE, 6, true));
		addField(new CharacterField(Fields.BOTTLERETURN, 6, true));
		// UNITWEIGHT and UNITQTY take size 10 with scale 4; UNITPRICE has no scale, so its
		// getScale returns -1.
		addField(new NumberField(Fields.UNITWEIGHT, 10, 4, false, 0L));
		addField(new NumberField(Fields.UNITQTY, 10, 4, false, 0L));
		addField(new NumberField(Fields.UNITPRICE, 13, false, 0L));
		addField(new CharacterField(Fields.UNITPRICENAME, 20, true));
		// Only the first tax code is required; TAXCODE_2 to TAXCODE_5 may be null.
		addField(new CharacterField(Fields.TAXCODE_1, 2, false));
		addField(new CharacterField(Fields.TAXCODE_2, 2, true));
		addField(new CharacterField(Fields.TAXCODE_3, 2, true));
		addField(new CharacterField(Fields.TAXCODE_4, 2, true));
		addField(new CharacterField(Fields.TAXCODE_5, 2, true));
		
		// Runs for i = 2 to 10, nine passes of eight fields each, adding 72 columns. Level 3, for
		// example, adds UNITQTY3, UNITPRICE3, UNITPRICENAME3 and TAXCODE3_1 to TAXCODE3_5. These
		// tax names put the level before the underscore, unlike TAXCODE_1.
		for(int i = 2; i <= 10; i++) {
			// Locale.US keeps the formatted digits ASCII, so the generated names do not vary with
			// the device locale.
			addField(new NumberField(String.format(Locale.US, "UNITQTY%1$d", i), 10, 4, false, 0L));
			addField(new NumberField(String.format(Locale.US, "UNITPRICE%1$d", i), 13, false, 0L));
			addField(new CharacterField(String.format(Locale.US, "UNITPRICENAME%1$d", i), 20, true));
			
			for(int j = 1; j <= 5; j++) {
				// The inner loop j = 1 to 5 gives five nullable 2-character tax codes per level;
				// for example, i = 3 and j = 2 gives TAXCODE3_2.
				addField(new CharacterField(String.format(Locale.US, "TAXCODE%1$d_%2$d", i, j), 2, true));
			}
		}
				
		addField(new NumberField(Fields.ITEMCOST, 13, false, 0L));
		addField(new NumberField(Fields.PROFITCOST, 13, false, 0L));
		// The flag columns are required text without defaults, so they stay null until set.
		addField(new CharacterField(Fields.AUTOUPFLG, 6, false));
		addField(new CharacterField(Fields.UNUSABLEFLG, 6, false));
		addField(new CharacterField(Fields.SETMAINFLG, 6, false));
		addField(new CharacterField(Fields.SETITEMCODE2, 6, true));
		addField(new CharacterField(Fields.SETITEMCODE3, 6, true));
		addField(new CharacterField(Fields.SETITEMCODE4, 6, true));
		addField(new CharacterField(Fields.SETITEMCODE5, 6, true));
		addField(new CharacterField(Fields.SETITEMCODE6, 6, true));
		// PROPERTY is required with no default, so its field fails validation until a value of at
		// most 80 characters is set.
		addField(new CharacterField(Fields.PROPERTY, 80, false));
		// Common fields
		addField(new CharacterField(Fields.REMARKS, 128, true));
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));				
	}
}
