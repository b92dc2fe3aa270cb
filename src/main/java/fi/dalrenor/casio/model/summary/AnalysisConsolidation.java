/*
 * Holds one summary row of merchandise or repeat analysis totals in the SUMMARY database. Rows are
 * keyed by terminal, business date, Z counter, report code, item code and group code, so the same
 * item code can appear once per group code within one report and counter. Each row carries six
 * pairs of a two-character data kind and a numeric value. It is built empty from a version or read
 * from a Cursor. Its Fields interface does not extend the common fields, so it declares no remarks
 * or timestamp columns.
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
 * Merchandise / Repeat Analysis consolidation file (hierarchy consolidations, department)
 *
 */
@TableInfo(
        database = "SUMMARY",
        tablename = "CSS910",
        primaryKey = {
                AnalysisConsolidation.Fields.TERMINALNUMBER,
                AnalysisConsolidation.Fields.BIZDATE,
                AnalysisConsolidation.Fields.ZCOUNTER,
                AnalysisConsolidation.Fields.REPCODE,
                AnalysisConsolidation.Fields.CODE,
                AnalysisConsolidation.Fields.GROUPCODE
        }
)
public class AnalysisConsolidation extends Table {

    public AnalysisConsolidation(Version.VERSION version) {
        super(version);
    }

    // The caller must have the cursor on the wanted row; parse runs only after super(version), and
    // any CasioException it raises leaves the constructor.
    public AnalysisConsolidation(Version.VERSION version, Cursor c) throws CasioException {
        super(version);
        parse(c);
    }

    @Override
    protected void defineFields() {
        // Terminal number, business date and Z counter open the key with widths 8, 8 and 6, as in
        // the other summary tables here.
        addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
        addField(new CharacterField(Fields.BIZDATE, 8, false));
        addField(new CharacterField(Fields.ZCOUNTER, 6, false));
        addField(new CharacterField(Fields.REPCODE, 2, false));
        // REPTYPE is required, while REPNAME and REPGROUP take the true flag.
        addField(new CharacterField(Fields.REPNAME, 40, true));
        addField(new CharacterField(Fields.REPTYPE, 2, false));
        addField(new CharacterField(Fields.REPGROUP, 2, true));
        addField(new CharacterField(Fields.CODE, 16, false));
        addField(new CharacterField(Fields.SUBCODE, 16, true));
        addField(new CharacterField(Fields.CODENAME, 24, true));
        // GROUPCODE is part of the key and takes false, whereas its name column takes true.
        addField(new CharacterField(Fields.GROUPCODE, 16, false));
        addField(new CharacterField(Fields.GROUPCODENAME, 24, true));

        // Only the first data kind takes false; kinds 2 to 6 take true. All six VALUE columns take
        // false, so an unused slot still needs its value column filled.
        addField(new CharacterField(Fields.REPDATA1, 2, false));
        // Each value uses the two-size form (10, 4), the same shape as QTY in the other summary
        // tables, while their amounts use the single size 13.
        addField(new NumberField(Fields.REPDATA1VALUE, 10, 4, false));
        addField(new CharacterField(Fields.REPDATA2, 2, true));
        addField(new NumberField(Fields.REPDATA2VALUE, 10, 4, false));
        addField(new CharacterField(Fields.REPDATA3, 2, true));
        addField(new NumberField(Fields.REPDATA3VALUE, 10, 4, false));
        addField(new CharacterField(Fields.REPDATA4, 2, true));
        addField(new NumberField(Fields.REPDATA4VALUE, 10, 4, false));
        addField(new CharacterField(Fields.REPDATA5, 2, true));
        addField(new NumberField(Fields.REPDATA5VALUE, 10, 4, false));
        addField(new CharacterField(Fields.REPDATA6, 2, true));
        addField(new NumberField(Fields.REPDATA6VALUE, 10, 4, false));
    }

    public interface Fields {

        String TERMINALNUMBER = "TERMINALNUMBER";
        String BIZDATE = "BIZDATE";
        String ZCOUNTER = "ZCOUNTER";
        String REPCODE = "REPCODE";
        String REPNAME = "REPNAME";
        String REPTYPE = "REPTYPE";
        String REPGROUP = "REPGROUP";
        String CODE = "CODE";
        String SUBCODE = "SUBCODE";
        String CODENAME = "CODENAME";
        String GROUPCODE = "GROUPCODE";
        String GROUPCODENAME = "GROUPCODENAME";

        String REPDATA1 = "REPDATA1";
        String REPDATA1VALUE = "REPDATA1VALUE";
        String REPDATA2 = "REPDATA2";
        String REPDATA2VALUE = "REPDATA2VALUE";
        String REPDATA3 = "REPDATA3";
        String REPDATA3VALUE = "REPDATA3VALUE";
        String REPDATA4 = "REPDATA4";
        String REPDATA4VALUE = "REPDATA4VALUE";
        String REPDATA5 = "REPDATA5";
        String REPDATA5VALUE = "REPDATA5VALUE";
        String REPDATA6 = "REPDATA6";
        String REPDATA6VALUE = "REPDATA6VALUE";
    }
}
