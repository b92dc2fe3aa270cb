/*
 * Keeps ClerkConsolidation's fields and logic as they are. The annotation stores the rows in
 * CSS037 of SUMMARYBACK, under a five-column key of terminal, business date, Z counter, CLKCODE
 * and CLKSUMCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.ClerkConsolidation;

/**
 * Backup for ClerkConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS037", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "CLKCODE", "CLKSUMCODE"})
public class ClerkConsolidationBackup extends ClerkConsolidation {

    // Passes only the version on, so the parent decides the initial state.
    public ClerkConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Leaves all cursor reading to the parent; a CasioException thrown there propagates unchanged.
    public ClerkConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
