/*
 * Holds one row of a fixed total in the SUMMARY database, with a quantity and an amount. Rows are
 * keyed by terminal, business date, Z counter and fixed sum code. Its constructor pair matches the
 * other summary tables: a row is built empty from a version or filled from a Cursor after
 * super(version).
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
 * Fixed total (non-remove) consolidation file (taxes, payments, etc)
 *
 */
@TableInfo(
        database = "SUMMARY",
        tablename = "CSS012",
        primaryKey = {
                FixedTotalConsolidation.Fields.TERMINALNUMBER,
                FixedTotalConsolidation.Fields.BIZDATE,
                FixedTotalConsolidation.Fields.ZCOUNTER,
                FixedTotalConsolidation.Fields.FIXEDSUMCODE
        }
)
public class FixedTotalConsolidation extends Table {

    public FixedTotalConsolidation(Version.VERSION version) {
        super(version);
    }

    // The cursor must already point at the wanted row; any CasioException raised by parse leaves
    // the constructor.
    public FixedTotalConsolidation(Version.VERSION version, Cursor c) throws CasioException {
        super(version);
        parse(c);
    }

    @Override
    protected void defineFields() {
        addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
        addField(new CharacterField(Fields.BIZDATE, 8, false));
        addField(new CharacterField(Fields.ZCOUNTER, 6, false));
        // Only the fixed sum name takes true; the key columns, QTY and AMT all take false.
        addField(new CharacterField(Fields.FIXEDSUMCODE, 6, false));
        addField(new CharacterField(Fields.FIXEDSUMNAME, 24, true));
        // QTY takes the (10, 4) form and AMT the single size 13, as in the clerk and department
        // tables.
        addField(new NumberField(Fields.QTY, 10, 4, false));
        addField(new NumberField(Fields.AMT, 13, false));
    }

    public interface Fields {

        String TERMINALNUMBER = "TERMINALNUMBER";
        String BIZDATE = "BIZDATE";
        String ZCOUNTER = "ZCOUNTER";
        String FIXEDSUMCODE = "FIXEDSUMCODE";
        String FIXEDSUMNAME = "FIXEDSUMNAME";
        String QTY = "QTY";
        String AMT = "AMT";
    }
}
