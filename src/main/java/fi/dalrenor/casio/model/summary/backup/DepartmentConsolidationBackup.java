/*
 * Keeps DepartmentConsolidation's layout and behaviour. The annotation directs the rows to CSS035
 * in SUMMARYBACK, with a four-column key that ends in ITEMDEPTCODE after terminal, business date
 * and Z counter.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.DepartmentConsolidation;

/**
 * Backup for DepartmentConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS035", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "ITEMDEPTCODE"})
public class DepartmentConsolidationBackup extends DepartmentConsolidation {

    // The parent alone decides the initial state for this version.
    public DepartmentConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Cursor row handling and any CasioException both come from the parent constructor.
    public DepartmentConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
