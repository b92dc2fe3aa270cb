/*
 * Describes one row of the SUMMARY table CSS113, with the same columns, key and field arguments as
 * ItemClassified1Consolidation but bound to a different table name. The Fields constants are
 * shared by the annotation's primary key and defineFields. A row is created empty for a Version,
 * or filled from a Cursor by the inherited parse.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS113", primaryKey = {
	ItemClassified2Consolidation.Fields.TERMINALNUMBER,
	ItemClassified2Consolidation.Fields.BIZDATE,
	ItemClassified2Consolidation.Fields.ZCOUNTER,
	ItemClassified2Consolidation.Fields.ITEMCLASSCODE
})
public class ItemClassified2Consolidation extends Table {

	// Because the annotation and defineFields both refer to these constants, a renamed column
	// stays consistent in both places.
	public interface Fields {
		
		public static final String 
			TERMINALNUMBER	= "TERMINALNUMBER",
			BIZDATE			= "BIZDATE",
			ZCOUNTER		= "ZCOUNTER",
			ITEMCLASSCODE	= "ITEMCLASSCODE",
			ITEMCLASSNAME	= "ITEMCLASSNAME",
			QTY				= "QTY",
			AMT				= "AMT",
			DISCOUNTCT		= "DISCOUNTCT",
			DISCOUNTAMT		= "DISCOUNTAMT",
			HASHQTY			= "HASHQTY",
			HASHAMT			= "HASHAMT",
			HOUSEQTY		= "HOUSEQTY",
			HOUSEAMT		= "HOUSEAMT";
	}
	
	public ItemClassified2Consolidation(Version.VERSION version) {
		super(version);
	}
	
	// parse is called only once super(version) has returned. Any CasioException it raises
	// propagates to the caller.
	public ItemClassified2Consolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// The key columns are added first, in primary-key order.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false)); //Date
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		addField(new CharacterField(Fields.ITEMCLASSCODE, 6, false));
		// ITEMCLASSNAME is registered with 40 and true. It is the only column in this table
		// passing true.
		addField(new CharacterField(Fields.ITEMCLASSNAME, 40, true));
		// The quantity columns pass an extra 4 that the amount and count columns omit.
		addField(new NumberField(Fields.QTY, 10, 4, false));
		addField(new NumberField(Fields.AMT, 13, false));
		addField(new NumberField(Fields.DISCOUNTCT, 10, false));
		addField(new NumberField(Fields.DISCOUNTAMT, 13, false));
		addField(new NumberField(Fields.HASHQTY, 10, 4, false));
		addField(new NumberField(Fields.HASHAMT, 13, false));
		addField(new NumberField(Fields.HOUSEQTY, 10, 4, false));
		addField(new NumberField(Fields.HOUSEAMT, 13, false));
	}
}
