/*
 * Describes one row of the SUMMARY table CSS111, keyed by TERMINALNUMBER, BIZDATE, ZCOUNTER and
 * TABLENUMBER. Fields supplies the names to both the annotation and defineFields. A row is built
 * empty for a Version, or read from a Cursor through the inherited parse.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

@TableInfo(database = "SUMMARY", tablename = "CSS111", primaryKey = {
	TableAnalysisConsolidation.Fields.TERMINALNUMBER,
	TableAnalysisConsolidation.Fields.BIZDATE,
	TableAnalysisConsolidation.Fields.ZCOUNTER,
	TableAnalysisConsolidation.Fields.TABLENUMBER
})
public class TableAnalysisConsolidation extends Table {

	public interface Fields {
		
		public static final String 
			TERMINALNUMBER	= "TERMINALNUMBER",
			BIZDATE			= "BIZDATE",
			ZCOUNTER		= "ZCOUNTER",
			TABLENUMBER		= "TABLENUMBER",
			SHEETCT			= "SHEETCT",
			AMT				= "AMT",
			COVER			= "COVER",
			COVERAVE		= "COVERAVE";
	}
	
	public TableAnalysisConsolidation(Version.VERSION version) {
		super(version);
	}
	
	// The cursor is parsed only after the base constructor returns. A CasioException from parse
	// aborts construction.
	public TableAnalysisConsolidation(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	/* (non-Javadoc)
	 * @see fi.dalrenor.casio.model.Table#defineFields()
	 */
	@Override
	protected void defineFields() {
		// The key columns are added first, matching the primary-key order.
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false));
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		// TABLENUMBER is a character column passing 12. It is wider than the 6 used by the fourth
		// key column in most of the other summary tables.
		addField(new CharacterField(Fields.TABLENUMBER, 12, false));
		// No column in this table passes true, and no numeric column takes an extra argument.
		addField(new NumberField(Fields.SHEETCT, 5, false));
		addField(new NumberField(Fields.AMT, 13, false));
		addField(new NumberField(Fields.COVER, 5, false));
		// COVERAVE is registered with the same 13 as AMT.
		addField(new NumberField(Fields.COVERAVE, 13, false));
	}
}
