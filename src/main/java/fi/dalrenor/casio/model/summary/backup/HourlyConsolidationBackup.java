/*
 * Stores the same data as HourlyConsolidation, but the annotation points to table CSS039 of
 * SUMMARYBACK. Rows are keyed by terminal, business date, Z counter and TIMEZONECODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.HourlyConsolidation;

/**
 * Backup for HourlyConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS039", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "TIMEZONECODE"})
public class HourlyConsolidationBackup extends HourlyConsolidation {

    // Creates a version-only record whose setup belongs to the parent.
    public HourlyConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Reading the cursor row is delegated to the parent, which may throw CasioException.
    public HourlyConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
