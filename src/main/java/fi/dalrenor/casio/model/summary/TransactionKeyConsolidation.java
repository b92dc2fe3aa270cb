/*
 * Describes one row of the SUMMARY table CSS013, keyed by TERMINALNUMBER, BIZDATE, ZCOUNTER and
 * FUNCKEYCODE. Each row carries a function-key code and name, a function code and name, and the CT
 * and AMT totals. A row is created empty for a Version or filled from a Cursor through the
 * inherited parse.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS013", primaryKey = {
	TransactionKeyConsolidation.Fields.TERMINALNUMBER,
	TransactionKeyConsolidation.Fields.BIZDATE,
	TransactionKeyConsolidation.Fields.ZCOUNTER,
	TransactionKeyConsolidation.Fields.FUNCKEYCODE
})
public class TransactionKeyConsolidation extends Table {

	public interface Fields {
		
		public static final String 
			TERMINALNUMBER	= "TERMINALNUMBER",
			BIZDATE			= "BIZDATE",
			ZCOUNTER		= "ZCOUNTER",
			FUNCKEYCODE		= "FUNCKEYCODE",
			FUNCKEYNAME		= "FUNCKEYNAME",
			FUNCTIONCODE	= "FUNCTIONCODE",
			FUNCTIONNAME	= "FUNCTIONNAME",
			CT				= "CT",
			AMT				= "AMT";
	}
	
	public TransactionKeyConsolidation(Version.VERSION version) {
		super(version);
	}
	
	// parse is called only after super(version). Any CasioException it throws propagates to the
	// caller.
	public TransactionKeyConsolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// The four key columns are added first, in the order the annotation lists them.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false));
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		addField(new CharacterField(Fields.FUNCKEYCODE, 6, false));
		addField(new CharacterField(Fields.FUNCKEYNAME, 24, true));
		// FUNCTIONCODE is not part of the primary key. Two rows with the same key therefore cannot
		// differ only by FUNCTIONCODE.
		addField(new CharacterField(Fields.FUNCTIONCODE, 6, false));
		// FUNCKEYNAME and FUNCTIONNAME are the only columns here passing true as their last
		// argument.
		addField(new CharacterField(Fields.FUNCTIONNAME, 24, true));
		// CT passes 10 with no extra argument, and AMT passes 13.
		addField(new NumberField(Fields.CT, 10, false));
		addField(new NumberField(Fields.AMT, 13, false));
	}
}
