/*
 * Holds one row of department totals in the SUMMARY database, keyed by terminal, business date, Z
 * counter and department code. Alongside plain quantity and amount, it keeps a discount count and
 * amount. It also keeps separate HASH and HOUSE quantity and amount pairs. Every numeric column
 * takes the false flag. Rows start empty from a version or are read from a Cursor, with parse
 * running after super(version).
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
 * Department consolidation file
 *
 */
@TableInfo(
        database = "SUMMARY",
        tablename = "CSS015",
        primaryKey = {
                DepartmentConsolidation.Fields.TERMINALNUMBER,
                DepartmentConsolidation.Fields.BIZDATE,
                DepartmentConsolidation.Fields.ZCOUNTER,
                DepartmentConsolidation.Fields.ITEMDEPTCODE
        }
)
public class DepartmentConsolidation extends Table {

    public DepartmentConsolidation(Version.VERSION version) {
        super(version);
    }

    // The cursor must be positioned on the wanted row; any CasioException from parse propagates to
    // the caller.
    public DepartmentConsolidation(Version.VERSION version, Cursor c) throws CasioException {
        super(version);
        parse(c);
    }

    @Override
    protected void defineFields() {
        addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
        addField(new CharacterField(Fields.BIZDATE, 8, false));
        addField(new CharacterField(Fields.ZCOUNTER, 6, false));
        addField(new CharacterField(Fields.ITEMDEPTCODE, 6, false));
        // The department name is the only column here created with true.
        addField(new CharacterField(Fields.ITEMDEPTNAME, 24, true));
        // Each quantity (QTY, HASHQTY, HOUSEQTY) uses the (10, 4) form and each amount the single
        // size 13, so a new quantity and amount pair should copy that shape.
        addField(new NumberField(Fields.QTY, 10, 4, false));
        addField(new NumberField(Fields.AMT, 13, false));
        // DISCOUNTCT uses size 10 with no second size, unlike the quantity columns beside it.
        addField(new NumberField(Fields.DISCOUNTCT, 10, false));
        addField(new NumberField(Fields.DISCOUNTAMT, 13, false));
        addField(new NumberField(Fields.HASHQTY, 10, 4, false));
        addField(new NumberField(Fields.HASHAMT, 13, false));
        addField(new NumberField(Fields.HOUSEQTY, 10, 4, false));
        addField(new NumberField(Fields.HOUSEAMT, 13, false));
    }

    public interface Fields {

        String TERMINALNUMBER = "TERMINALNUMBER";
        String BIZDATE = "BIZDATE";
        String ZCOUNTER = "ZCOUNTER";
        String ITEMDEPTCODE = "ITEMDEPTCODE";
        String ITEMDEPTNAME = "ITEMDEPTNAME";
        String QTY = "QTY";
        String AMT = "AMT";
        String DISCOUNTCT = "DISCOUNTCT";
        String DISCOUNTAMT = "DISCOUNTAMT";
        String HASHQTY = "HASHQTY";
        String HASHAMT = "HASHAMT";
        String HOUSEQTY = "HOUSEQTY";
        String HOUSEAMT = "HOUSEAMT";
    }
}
