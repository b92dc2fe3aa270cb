/*
 * Reuses SalesTotalConsolidation as it stands. The annotation maps the rows to CSS031 in
 * SUMMARYBACK with a three-column key of terminal, business date and Z counter, so it has no
 * per-code column.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.SalesTotalConsolidation;

/**
 * Backup for SalesTotalConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS031", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER"} )
public class SalesTotalConsolidationBackup extends SalesTotalConsolidation {

    // Leaves the initial state for this version to the parent constructor.
    public SalesTotalConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Cursor reading and any resulting CasioException both come from the parent constructor.
    public SalesTotalConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
