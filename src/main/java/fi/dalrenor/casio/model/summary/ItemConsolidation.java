/*
 * Describes one row of the SUMMARY table CSS014, keyed by TERMINALNUMBER, BIZDATE, ZCOUNTER and
 * ITEMCODE. The Fields constants are used by both the annotation and defineFields. defineFields
 * registers character columns for the codes, ITEMNAME, ITEMTYPE and ten SELECTIVEITEM flags, then
 * numeric columns for the totals. A row is built empty for a Version, or read from a Cursor
 * through the inherited parse.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS014", primaryKey = {
	ItemConsolidation.Fields.TERMINALNUMBER,
	ItemConsolidation.Fields.BIZDATE,
	ItemConsolidation.Fields.ZCOUNTER,
	ItemConsolidation.Fields.ITEMCODE
})
public class ItemConsolidation extends Table {

	// This interface is the single source of column names for the primary key and the field list.
	// It declares 27 constants, and each one is registered once in defineFields.
	public interface Fields {
		
		public static final String 
			TERMINALNUMBER		= "TERMINALNUMBER",
			BIZDATE				= "BIZDATE",
			ZCOUNTER			= "ZCOUNTER",
			ITEMCODE			= "ITEMCODE",
			ITEMNAME			= "ITEMNAME",
			ITEMGRPCODE			= "ITEMGRPCODE",
			ITEMDEPTCODE		= "ITEMDEPTCODE",
			ITEMTYPE			= "ITEMTYPE",
			ITEMCLASSCODE		= "ITEMCLASSCODE",
			SELECTIVEITEM1		= "SELECTIVEITEM1",
			SELECTIVEITEM2		= "SELECTIVEITEM2",
			SELECTIVEITEM3		= "SELECTIVEITEM3",
			SELECTIVEITEM4		= "SELECTIVEITEM4",
			SELECTIVEITEM5		= "SELECTIVEITEM5",
			SELECTIVEITEM6		= "SELECTIVEITEM6",
			SELECTIVEITEM7		= "SELECTIVEITEM7",
			SELECTIVEITEM8		= "SELECTIVEITEM8",
			SELECTIVEITEM9		= "SELECTIVEITEM9",
			SELECTIVEITEM10		= "SELECTIVEITEM10",
			QTY					= "QTY",
			AMT					= "AMT",
			DISCOUNTCT			= "DISCOUNTCT",
			DISCOUNTAMT			= "DISCOUNTAMT",
			HASHQTY				= "HASHQTY",
			HASHAMT				= "HASHAMT",
			HOUSEQTY			= "HOUSEQTY",
			HOUSEAMT			= "HOUSEAMT";
	}
	
	public ItemConsolidation(Version.VERSION version) {
		super(version);
	}
	
	// parse reads the cursor only after the base constructor has run. A CasioException from parse
	// means no object is returned.
	public ItemConsolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// The four key columns come first, matching the order in the annotation.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false)); //Date
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		// ITEMCODE passes 16, while every other code column in this table passes 6.
		addField(new CharacterField(Fields.ITEMCODE, 16, false));
		addField(new CharacterField(Fields.ITEMNAME, 24, true));
		// ITEMGRPCODE, ITEMDEPTCODE and ITEMCLASSCODE are ordinary columns. Only ITEMCODE among
		// the codes belongs to the primary key, so rows that share one of these codes stay
		// distinct by ITEMCODE.
		addField(new CharacterField(Fields.ITEMGRPCODE, 6, false));
		addField(new CharacterField(Fields.ITEMDEPTCODE, 6, false));
		// ITEMTYPE and each SELECTIVEITEM column pass 1 as their second argument.
		addField(new CharacterField(Fields.ITEMTYPE, 1, false));
		addField(new CharacterField(Fields.ITEMCLASSCODE, 6, false));
		// SELECTIVEITEM1 to SELECTIVEITEM10 are added in ascending order. A new one must also be
		// declared in Fields and added here.
		addField(new CharacterField(Fields.SELECTIVEITEM1, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM2, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM3, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM4, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM5, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM6, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM7, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM8, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM9, 1, false));
		addField(new CharacterField(Fields.SELECTIVEITEM10, 1, false));
		// QTY, HASHQTY and HOUSEQTY take an extra 4 that the amount and count columns do not.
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
