/*
 * Adds nothing to MixNMatchConsolidation apart from its table mapping. The annotation stores the
 * rows in CSS130 of SUMMARYBACK, keyed by terminal, business date, Z counter and MMCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.MixNMatchConsolidation;

/**
 * Backup for MixNMatchConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS130", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "MMCODE"})
public class MixNMatchConsolidationBackup extends MixNMatchConsolidation {

    // Creates a version-only instance whose setup is left entirely to the parent.
    public MixNMatchConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Fills the record from the cursor row through the parent constructor, passing its
    // CasioException to the caller.
    public MixNMatchConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }

}
