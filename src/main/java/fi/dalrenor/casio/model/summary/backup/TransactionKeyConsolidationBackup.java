/*
 * Adds no members to TransactionKeyConsolidation and only changes where its rows are stored. The
 * annotation names CSS033 in SUMMARYBACK, keyed by terminal, business date, Z counter and
 * FUNCKEYCODE.
 */
package fi.dalrenor.casio.model.summary.backup;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.summary.TransactionKeyConsolidation;

/**
 * Backup for TransactionKeyConsolidation
 */
@TableInfo(database = "SUMMARYBACK", tablename = "CSS033", primaryKey = {"TERMINALNUMBER", "BIZDATE", "ZCOUNTER", "FUNCKEYCODE"})
public class TransactionKeyConsolidationBackup extends TransactionKeyConsolidation {

    // Creates a version-only record, with every starting value left to the parent constructor.
    public TransactionKeyConsolidationBackup(Version.VERSION version) {
        super(version);
    }

    // Fills the record from the cursor through the parent constructor, and any CasioException it
    // throws propagates unchanged.
    public TransactionKeyConsolidationBackup(Version.VERSION version, Cursor c) throws CasioException {
        super(version, c);
    }
}
