/*
 * Describes one row of the SUMMARY table CSS110, keyed by TERMINALNUMBER, BIZDATE, ZCOUNTER and
 * MMCODE. Its columns are the key, an MMNAME and the QTY and AMT totals. A row is created empty
 * for a Version or filled from a Cursor through the inherited parse.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS110", primaryKey = {
	MixNMatchConsolidation.Fields.TERMINALNUMBER,
	MixNMatchConsolidation.Fields.BIZDATE,
	MixNMatchConsolidation.Fields.ZCOUNTER,
	MixNMatchConsolidation.Fields.MMCODE
})
public class MixNMatchConsolidation extends Table {

	public interface Fields {
		
		public static final String 
			TERMINALNUMBER	= "TERMINALNUMBER",
			BIZDATE			= "BIZDATE",
			ZCOUNTER		= "ZCOUNTER",
			MMCODE			= "MMCODE",
			MMNAME			= "MMNAME",
			QTY				= "QTY",
			AMT				= "AMT";
	}
	
	public MixNMatchConsolidation(Version.VERSION version) {
		super(version);
	}
	
	// parse follows super(version), and any CasioException it throws ends construction.
	public MixNMatchConsolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// The key columns are registered first, in primary-key order.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false)); //Date
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		addField(new CharacterField(Fields.MMCODE, 6, false));
		// MMNAME is the only column in this table passing true as its last argument.
		addField(new CharacterField(Fields.MMNAME, 24, true));
		// QTY passes an extra 4, and AMT does not.
		addField(new NumberField(Fields.QTY, 10, 4, false));
		addField(new NumberField(Fields.AMT, 13, false));
	}
}
