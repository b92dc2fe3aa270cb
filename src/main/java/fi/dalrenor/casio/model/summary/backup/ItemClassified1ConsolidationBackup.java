/*
 * Adds no fields or logic to ItemClassified1Consolidation. Its annotation stores the rows in
 * CSS132 of SUMMARYBACK, keyed by terminal, business date, Z counter and ITEMCLASSCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.ItemClassified1Consolidation;

/**
 * Backup for ItemClassified1Consolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS132", primaryKey = { "TERMINALNUMBER","BIZDATE", "ZCOUNTER", "ITEMCLASSCODE"})
public class ItemClassified1ConsolidationBackup extends ItemClassified1Consolidation {

    // Builds an empty instance for the version and leaves all initialisation to the parent.
    public ItemClassified1ConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Delegates cursor reading to the parent constructor, so any CasioException surfaces to the
    // caller.
    public ItemClassified1ConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }

}
