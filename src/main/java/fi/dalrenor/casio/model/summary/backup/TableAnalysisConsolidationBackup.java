/*
 * Keeps TableAnalysisConsolidation's fields and logic. The annotation stores the rows in CSS131 of
 * SUMMARYBACK, keyed by terminal, business date, Z counter and TABLENUMBER.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.TableAnalysisConsolidation;

/**
 * Backup for TableAnalysisConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS131", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "TABLENUMBER"})
public class TableAnalysisConsolidationBackup extends TableAnalysisConsolidation {

    // Builds an empty record through the parent, using only the version.
    public TableAnalysisConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Delegates reading the cursor row to the parent; a CasioException raised there propagates to
    // the caller.
    public TableAnalysisConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
