/*
 * Adds nothing to FixedTotalConsolidation except a new storage target. The annotation names table
 * CSS032 of SUMMARYBACK, keyed by terminal, business date, Z counter and FIXEDSUMCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.FixedTotalConsolidation;

/**
 * Backup for FixedTotalConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS032", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "FIXEDSUMCODE"})
public class FixedTotalConsolidationBackup extends FixedTotalConsolidation {

    // Builds an empty record through the parent, using only the version.
    public FixedTotalConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // The parent reads the cursor row, and a CasioException raised there is passed to the caller.
    public FixedTotalConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
