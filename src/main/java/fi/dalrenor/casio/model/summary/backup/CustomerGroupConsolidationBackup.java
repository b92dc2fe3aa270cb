/*
 * Reuses CustomerGroupConsolidation as it stands and only changes where rows live. The annotation
 * names table CSS038 in SUMMARYBACK, keyed by terminal, business date, Z counter and CUSTGPCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.CustomerGroupConsolidation;

/**
 * Backup for CustomerGroupConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS038", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "CUSTGPCODE"})
public class CustomerGroupConsolidationBackup extends CustomerGroupConsolidation {

    // Creates a version-only instance. The parent sets every field.
    public CustomerGroupConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Fills the record from the cursor through the parent constructor, letting its CasioException
    // propagate.
    public CustomerGroupConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
