/*
 * Holds one row of per-clerk quantity and amount totals in the SUMMARY database. The key joins
 * terminal, business date, Z counter, clerk code and clerk sum code, so one clerk can have several
 * rows within a counter, one per sum code. CLKSUMCODE here has the same 6-character width as the
 * key of ClerkConsolidationSettings, whose name column likewise takes true. Rows start empty from
 * a version or are read from a Cursor.
 */
package fi.dalrenor.casio.model.summary;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.NumberField;

/**
 * Clerk sub-consolidation (clerk) file
 *
 */
@TableInfo(
        database = "SUMMARY",
        tablename = "CSS017",
        primaryKey = {
                ClerkConsolidation.Fields.TERMINALNUMBER,
                ClerkConsolidation.Fields.BIZDATE,
                ClerkConsolidation.Fields.ZCOUNTER,
                ClerkConsolidation.Fields.CLKCODE,
                ClerkConsolidation.Fields.CLKSUMCODE
        }
)
public class ClerkConsolidation extends Table {

    public ClerkConsolidation(Version.VERSION version) {
        super(version);
    }

    // The cursor must sit on the wanted row; parse follows super(version), and any CasioException
    // it raises propagates.
    public ClerkConsolidation(Version.VERSION version, Cursor c) throws CasioException {
        super(version);
        parse(c);
    }

    @Override
    protected void defineFields() {
        addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
        addField(new CharacterField(Fields.BIZDATE, 8, false));
        addField(new CharacterField(Fields.ZCOUNTER, 6, false));
        addField(new CharacterField(Fields.CLKCODE, 10, false));
        addField(new CharacterField(Fields.CLKSUMCODE, 6, false));
        // The clerk name takes false, so it is required, while the sum name takes true.
        addField(new CharacterField(Fields.CLKNAME, 24, false));
        addField(new CharacterField(Fields.CLKSUMNAME, 24, true));
        // QTY uses the (10, 4) form and AMT the single size 13, and both take false.
        addField(new NumberField(Fields.QTY, 10, 4, false));
        addField(new NumberField(Fields.AMT, 13, false));
    }

    public interface Fields {

        String TERMINALNUMBER = "TERMINALNUMBER";
        String BIZDATE = "BIZDATE";
        String ZCOUNTER = "ZCOUNTER";
        String CLKCODE = "CLKCODE";
        String CLKSUMCODE = "CLKSUMCODE";
        String CLKNAME = "CLKNAME";
        String CLKSUMNAME = "CLKSUMNAME";
        String QTY = "QTY";
        String AMT = "AMT";
    }
}
