/*
 * Adds no fields or behaviour to AnalysisConsolidation. Its TableInfo annotation places these
 * records in table CSS930 of SUMMARYBACK, keyed by six columns ending in REPCODE, CODE and
 * GROUPCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.AnalysisConsolidation;

/**
 * Backup for AnalysisConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS930", primaryKey = { "TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "REPCODE", "CODE", "GROUPCODE"})
public class AnalysisConsolidationBackup extends AnalysisConsolidation {

    // Builds an empty record for the given version. All setup is left to the parent constructor.
    public AnalysisConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Reading the cursor is left entirely to the parent constructor, and any CasioException it
    // throws reaches the caller.
    public AnalysisConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }

}
