/*
 * Reuses ItemClassified2Consolidation unchanged. The annotation sends its rows to table CSS133 in
 * SUMMARYBACK, keyed by terminal, business date, Z counter and ITEMCLASSCODE, the same key that
 * CSS132 uses.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.ItemClassified2Consolidation;

/**
 * Backup for ItemClassified2Consolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS133", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "ITEMCLASSCODE"})
public class ItemClassified2ConsolidationBackup extends ItemClassified2Consolidation {

    // Creates a version-only record, and the parent decides its starting values.
    public ItemClassified2ConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Builds the record from the cursor through the parent, where any CasioException originates
    // and propagates.
    public ItemClassified2ConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
