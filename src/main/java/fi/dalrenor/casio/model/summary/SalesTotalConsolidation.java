/*
 * Describes one row of the SUMMARY table CSS011. Unlike the other summary tables here, its primary
 * key has only three columns: TERMINALNUMBER, BIZDATE and ZCOUNTER. That makes this a single
 * totals row for each key combination. defineFields adds those keys as character columns and the
 * totals as numeric columns. Rows come empty for a Version or from a Cursor through the inherited
 * parse.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS011", primaryKey = {
	SalesTotalConsolidation.Fields.TERMINALNUMBER,
	SalesTotalConsolidation.Fields.BIZDATE,
	SalesTotalConsolidation.Fields.ZCOUNTER
})
public class SalesTotalConsolidation extends Table {

	public interface Fields {
		
		public static final String 
			TERMINALNUMBER	= "TERMINALNUMBER",
			BIZDATE			= "BIZDATE",
			ZCOUNTER		= "ZCOUNTER",
			GROSSQTY		= "GROSSQTY",
			GROSSAMT		= "GROSSAMT",
			SHEETCT			= "SHEETCT",
			NETAMT			= "NETAMT",
			NETCOVER		= "NETCOVER",
			CASH			= "CASH";
	}
	
	public SalesTotalConsolidation(Version.VERSION version) {
		super(version);
	}
	
	// parse runs only after super(version) completes. A CasioException from it propagates out.
	public SalesTotalConsolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// The three key columns come first. There is no fourth code column in this table.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false)); //Date
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		// GROSSQTY is the only numeric column here with the extra 4.
		addField(new NumberField(Fields.GROSSQTY, 10, 4, false));
		addField(new NumberField(Fields.GROSSAMT, 13, false));
		// SHEETCT and NETCOVER pass 5, and the amount columns pass 13.
		addField(new NumberField(Fields.SHEETCT, 5, false));
		addField(new NumberField(Fields.NETAMT, 13, false));
		addField(new NumberField(Fields.NETCOVER, 5, false));
		addField(new NumberField(Fields.CASH, 13, false));
	}
}
