/*
 * Reuses GroupConsolidation with no extra members. The annotation maps the rows to CSS036 in
 * SUMMARYBACK, with a key of terminal, business date, Z counter and ITEMGRPCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.GroupConsolidation;

/**
 * Backup for GroupConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS036", primaryKey = {"TERMINALNUMBER",  "BIZDATE", "ZCOUNTER", "ITEMGRPCODE"})
public class GroupConsolidationBackup extends GroupConsolidation {

    // Leaves every initial field value to the parent constructor.
    public GroupConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Fills the record from the cursor through the parent; its CasioException propagates.
    public GroupConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
