/*
 * Keeps ItemConsolidation's fields and constructors and only relocates storage. The annotation
 * names CSS034 of SUMMARYBACK with a key of terminal, business date, Z counter and ITEMCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.ItemConsolidation;

/**
 * Backup for ItemConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS034", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "ITEMCODE"})
public class ItemConsolidationBackup extends ItemConsolidation {

    // Passes the version to the parent, which sets up the empty record.
    public ItemConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // The parent constructor reads the cursor, and any CasioException it throws propagates.
    public ItemConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
