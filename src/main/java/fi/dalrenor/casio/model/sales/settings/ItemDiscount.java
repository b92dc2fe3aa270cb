package fi.dalrenor.casio.model.sales.settings;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;
import fi.dalrenor.casio.model.fields.NumberField;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A Item Discount Table.
 *
 * Fields:
 * <ul>
 *     <li>MMCODE - Multiple sales code</li>
 *     <li>MMNAME - Multiple sales name</li>
 *     <li>MMCONDITIONTYPE - M&amp;M condition type</li>
 *     <li>CONDITIONTYPE - Condition type </li>
 *     <li>MMDISCOUNTTYPE - M&amp;M discount type</li>
 *     <li>DISCOUNTTYPE - Discount type</li>
 *     <li>DISCOUNTAMT - Discount amount</li>
 *     <li>DISCOUNTRATE - Discount rate</li>
 *     <li>DISCOUNTVALUE - Discount value</li>
 *     <li>TARGETITEMTYPE - Target item type</li>
 *     <li>TARGETITEMCODE - Target item code</li>
 *     <li>TAXCODE_1 ~ 5 - Tax codes</li>
 *     <li>NONSRVCHARGEFLG - No service charge flag</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSA004",
    primaryKey = ItemDiscount.Fields.MMCODE
)
public final class ItemDiscount extends Table {

    /**
     * TAXCODE_1 to TAXCODE_5 have no constants here. Their names are built in defineFields, so
     * callers must spell them the same way.
     */
    public interface Fields extends Field.CommonFields {
        String MMCODE = "MMCODE";
        String MMNAME = "MMNAME";

        String MMCONDITIONTYPE = "MMCONDITIONTYPE";
        String CONDITIONTYPE = "CONDITIONTYPE";

        String MMDISCOUNTTYPE = "MMDISCOUNTTYPE";
        String DISCOUNTTYPE = "DISCOUNTTYPE";

        String DISCOUNTAMT = "DISCOUNTAMT";
        String DISCOUNTRATE = "DISCOUNTRATE";
        String DISCOUNTVALUE = "DISCOUNTVALUE";

        String TARGETITEMTYPE = "TARGETITEMTYPE";
        String TARGETITEMCODE = "TARGETITEMCODE";

        String NONSRVCHARGEFLG = "NONSRVCHARGEFLG";
    }

    /**
     * Constructs a new ItemDiscount table.
     *
     * @param version
     *                  The Version
     */
    public ItemDiscount(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new ItemDiscount with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version
     * @param cursor
     *            a cursor pointing to the ItemDiscount
     * @throws CasioException
     *            if the ItemDiscount could not be parsed from the Cursor
     */
    public ItemDiscount(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // A CasioException from parse escapes the constructor, and no ItemDiscount is returned.
        parse(cursor);
    }

    /**
     * Constructs a new ItemDiscount from a JSONObject.
     *
     * @param version
     *                  the version
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public ItemDiscount(final Version.VERSION version, final JSONObject object) throws CasioException {
        super(version);
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // Length 6 matches MMCODE in MixnMatchCondition. That table keys its rows by MMCODE
        // together with LISTNUMBER.
        addField(new CharacterField(Fields.MMCODE, 6, false));
        addField(new CharacterField(Fields.MMNAME, 24, true));

        // The four condition and discount type columns each hold a single character.
        addField(new CharacterField(Fields.MMCONDITIONTYPE, 1, false));
        addField(new CharacterField(Fields.CONDITIONTYPE, 1, false));

        addField(new CharacterField(Fields.MMDISCOUNTTYPE, 1, false));
        addField(new CharacterField(Fields.DISCOUNTTYPE, 1, false));

        addField(new NumberField(Fields.DISCOUNTAMT, 13, true));
        addField(new NumberField(Fields.DISCOUNTRATE, 6, 3, true));
        // DISCOUNTVALUE is text of up to 256 characters, not a NumberField like the amount and
        // rate above.
        addField(new CharacterField(Fields.DISCOUNTVALUE, 256, true));

        addField(new CharacterField(Fields.TARGETITEMTYPE, 1, true));
        // TARGETITEMTYPE length 1 and TARGETITEMCODE length 16 match ITEMTYPE and ITEMCODE in
        // MixnMatchCondition.
        addField(new CharacterField(Fields.TARGETITEMCODE, 16, true));

        // Locale.US keeps the digit in each name ASCII whatever the device locale. The loop yields
        // exactly TAXCODE_1, TAXCODE_2, TAXCODE_3, TAXCODE_4 and TAXCODE_5.
        for (int i = 1; i <= 5; i++) {
            addField(new CharacterField(String.format(Locale.US, "TAXCODE_%1$d", i), 2, true));
        }

        addField(new CharacterField(Fields.NONSRVCHARGEFLG, 1, true));
        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
