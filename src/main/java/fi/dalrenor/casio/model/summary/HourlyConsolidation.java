/*
 * Describes one row of the SUMMARY table CSS019, keyed by TERMINALNUMBER, BIZDATE, ZCOUNTER and
 * TIMEZONECODE. The Fields constants feed both the annotation's key and defineFields. A row is
 * built empty for a Version, or filled from a Cursor by the inherited parse after the base
 * constructor runs.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS019", primaryKey = {
	HourlyConsolidation.Fields.TERMINALNUMBER,
	HourlyConsolidation.Fields.BIZDATE,
	HourlyConsolidation.Fields.ZCOUNTER,
	HourlyConsolidation.Fields.TIMEZONECODE
})
public class HourlyConsolidation extends Table {

	public interface Fields {
		
		public static final String 
			TERMINALNUMBER	= "TERMINALNUMBER",
			BIZDATE			= "BIZDATE",
			ZCOUNTER		= "ZCOUNTER",
			TIMEZONECODE	= "TIMEZONECODE",
			ORDERQTY		= "ORDERQTY",
			ORDERAMT		= "ORDERAMT",
			QTY				= "QTY",
			AMT				= "AMT",
			COVER			= "COVER";
	}
	
	public HourlyConsolidation(Version.VERSION version) {
		super(version);
	}
	
	// parse runs after super(version), and any CasioException it throws propagates out of the
	// constructor.
	public HourlyConsolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// The key columns are registered first, in the same order as in the primary key.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false)); //Date
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		addField(new CharacterField(Fields.TIMEZONECODE, 6, false));
		// ORDERQTY and QTY take the extra argument 4, while ORDERAMT and AMT do not.
		addField(new NumberField(Fields.ORDERQTY, 10, 4, false));
		addField(new NumberField(Fields.ORDERAMT, 13, false));
		addField(new NumberField(Fields.QTY, 10, 4, false));
		addField(new NumberField(Fields.AMT, 13, false));
		// No column in this table passes true as its last argument.
		addField(new NumberField(Fields.COVER, 5, false));
	}
}
