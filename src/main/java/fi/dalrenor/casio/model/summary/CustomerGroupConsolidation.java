/*
 * Holds one row of totals per customer group in the SUMMARY database, keyed by terminal, business
 * date, Z counter and a two-character group code. Besides quantity and amount, it counts sheets
 * and covers in 5-size columns. It follows the same pattern as the other summary tables: it is
 * built empty from a version or filled from a Cursor, where parse runs only after super(version).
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
 * Customer Group consolidation file
 *
 */
@TableInfo(
        database = "SUMMARY",
        tablename = "CSS018",
        primaryKey = {
                CustomerGroupConsolidation.Fields.TERMINALNUMBER,
                CustomerGroupConsolidation.Fields.BIZDATE,
                CustomerGroupConsolidation.Fields.ZCOUNTER,
                CustomerGroupConsolidation.Fields.CUSTGPCODE
        }
)
public class CustomerGroupConsolidation extends Table {

    public CustomerGroupConsolidation(Version.VERSION version) {
        super(version);
    }

    // The cursor must already be on the wanted row; any CasioException from parse leaves the
    // constructor.
    public CustomerGroupConsolidation(Version.VERSION version, Cursor c) throws CasioException {
        super(version);
        parse(c);
    }

    @Override
    protected void defineFields() {
        addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
        addField(new CharacterField(Fields.BIZDATE, 8, false));
        addField(new CharacterField(Fields.ZCOUNTER, 6, false));
        // The group code is two characters wide, narrower than the 6-character codes of the
        // department and fixed total tables.
        addField(new CharacterField(Fields.CUSTGPCODE, 2, false));
        addField(new CharacterField(Fields.CUSTGPNAME, 24, true));
        addField(new NumberField(Fields.QTY, 10, 4, false));
        addField(new NumberField(Fields.AMT, 13, false));
        // Sheet and cover counts use the single size 5 with no second size, and neither takes
        // true.
        addField(new NumberField(Fields.SHEETCT, 5, false));
        addField(new NumberField(Fields.COVER, 5, false));
    }

    public interface Fields {

        String TERMINALNUMBER = "TERMINALNUMBER";
        String BIZDATE = "BIZDATE";
        String ZCOUNTER = "ZCOUNTER";
        String CUSTGPCODE = "CUSTGPCODE";
        String CUSTGPNAME = "CUSTGPNAME";
        String QTY = "QTY";
        String AMT = "AMT";
        String SHEETCT = "SHEETCT";
        String COVER = "COVER";
    }
}
