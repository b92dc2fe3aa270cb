/*
 * Describes one row of the SUMMARY table CSS016 as a Table subclass. The TableInfo annotation
 * names the table and a four-column primary key, the nested Fields interface holds the column-name
 * strings, and defineFields registers each column as a CharacterField or NumberField. A row is
 * either built empty for a Version or filled from a Cursor through the inherited parse.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS016", primaryKey = {
	GroupConsolidation.Fields.TERMINALNUMBER,
	GroupConsolidation.Fields.BIZDATE,
	GroupConsolidation.Fields.ZCOUNTER,
	GroupConsolidation.Fields.ITEMGRPCODE
})
public class GroupConsolidation extends Table {

	// Both the primary key in the annotation and defineFields use these constants, so renaming one
	// value changes both places together.
	public interface Fields {
		
		public static final String 
			TERMINALNUMBER	= "TERMINALNUMBER",
			BIZDATE			= "BIZDATE",
			ZCOUNTER		= "ZCOUNTER",
			ITEMGRPCODE		= "ITEMGRPCODE",
			ITEMGRPNAME		= "ITEMGRPNAME",
			QTY				= "QTY",
			AMT				= "AMT",
			DISCOUNTCT		= "DISCOUNTCT",
			DISCOUNTAMT		= "DISCOUNTAMT",
			HASHQTY			= "HASHQTY",
			HASHAMT			= "HASHAMT",
			HOUSEQTY		= "HOUSEQTY",
			HOUSEAMT		= "HOUSEAMT";
	}
	
	public GroupConsolidation(Version.VERSION version) {
		super(version);
	}
	
	// parse is called only after super(version) has returned. A CasioException thrown by parse
	// leaves the caller with no object.
	public GroupConsolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// Columns are added in the same order as the Fields constants, with the four key columns
		// first.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false)); //Date
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		addField(new CharacterField(Fields.ITEMGRPCODE, 6, false));
		// ITEMGRPNAME is the only column in this table that passes true as its last argument.
		// Every code and numeric column passes false.
		addField(new CharacterField(Fields.ITEMGRPNAME, 24, true));
		// The quantity columns QTY, HASHQTY and HOUSEQTY pass an extra 4 that the amount and count
		// columns leave out.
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
