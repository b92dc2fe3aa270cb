package fi.dalrenor.casio.model.sales.settings;

import android.annotation.SuppressLint;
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
 * Table CSA001. Item setting.
 *
 * Fields:
 * <ul>
 *     <li>ITEMPARMCODE - Item setting code</li>
 *     <li>ITEMPARMNAME - Item setting name</li>
 *     <li>ITEMTYPE - Item type</li>
 *     <li>ITEMCLASSCODE - Item classification code</li>
 *     <li>SELECTIVEITEM1 - Selective key 1</li>
 *     <li>SELECTIVEITEM2 - Selective key 2</li>
 *     <li>SELECTIVEITEM3 - Selective key 3</li>
 *     <li>SELECTIVEITEM4 - Selective key 4</li>
 *     <li>SELECTIVEITEM5 - Selective key 5</li>
 *     <li>SELECTIVEITEM6 - Selective key 6</li>
 *     <li>SELECTIVEITEM7 - Selective key 7</li>
 *     <li>SELECTIVEITEM8 - Selective key 8</li>
 *     <li>SELECTIVEITEM9 - Selective key 9</li>
 *     <li>SELECTIVEITEM10 - Selective key 10</li>
 *     <li>ORDER1 - Order 1</li>
 *     <li>ORDER2 - Order 2</li>
 *     <li>ORDER3 - Order 3</li>
 *     <li>ORDER4 - Order 4</li>
 *     <li>ORDER5 - Order 5</li>
 *     <li>BONNUMS - Number of bon copies</li>
 *     <li>SINGLEITEMFLG - Single item flag</li>
 *     <li>NONPOINTFLG - Non-point flag</li>
 *     <li>HASHITEMFLG - Hash item flag</li>
 *     <li>PRHRFFLG - PRHRF flag</li>
 *     <li>NONSRVCHARGEFLG - No service charge flag</li>
 *     <li>OPENPLUFLG - Open PLU flag</li>
 *     <li>SCALABLE - Scalable</li>
 *     <li>TARELINK - Tare link</li>
 *     <li>COMMISSION1 - Commission 1</li>
 *     <li>COMMISSION2 - Commission 2</li>
 *     <li>PROPERTY - Property</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSA001",
    primaryKey = ItemSetting.Fields.ITEMPARMCODE
)
public final class ItemSetting extends Table {

    /**
     * Constants cover only the singly named columns. SELECTIVEITEM1 to SELECTIVEITEM10 and ORDER1
     * to ORDER5 are built by name in defineFields and have no constant, so callers must build the
     * same names.
     */
    public interface Fields extends Field.CommonFields {
        String ITEMPARMCODE = "ITEMPARMCODE";
        String ITEMPARMNAME = "ITEMPARMNAME";

        String ITEMTYPE = "ITEMTYPE";

        String ITEMCLASSCODE = "ITEMCLASSCODE";

        String COMMISSION1 = "COMMISSION1";
        String COMMISSION2 = "COMMISSION2";

        String TARELINK = "TARELINK";
        String SCALABLE = "SCALABLE";
        String BONNUMS = "BONNUMS";

        String HASHITEMFLG = "HASHITEMFLG";
        String NONPOINTFLG = "NONPOINTFLG";
        String NONSRVCHARGEFLG = "NONSRVCHARGEFLG";
        String OPENPLUFLG = "OPENPLUFLG";
        String PRHRFFLG = "PRHRFFLG";
        String SINGLEITEMFLG = "SINGLEITEMFLG";
        String PROPERTY = "PROPERTY";
    }

    /**
     * Constructs a new ItemSetting.
     *
     * @param version
     *                  the version of the Table
     */
    public ItemSetting(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new ItemSetting with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version
     *                    of the Table
     * @param cursor
     *            a cursor pointing to the ItemSetting
     * @throws CasioException
     *            if the ItemSetting could not be parsed from the Cursor
     */
    public ItemSetting(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // If parse throws, no ItemSetting is created.
        parse(cursor);
    }

    /**
     * Constructs a new ItemSetting from a JSONObject.
     *
     * @param version
     *                  the version of the Table
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public ItemSetting(final Version.VERSION version, final JSONObject object)
            throws CasioException {
        super(version);
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void defineFields() {
        addField(new CharacterField(Fields.ITEMPARMCODE, 6, false));

        addField(new CharacterField(Fields.ITEMPARMNAME, 40, true));

        // ITEMTYPE and every flag below are passed a one-character "0", matching their length of
        // 1.
        addField(new CharacterField(Fields.ITEMTYPE, 1, false, "0"));

        // "000000" is six characters, equal to the length 6 here and to ITEMCLASSCODE in
        // ItemClassification.
        addField(new CharacterField(Fields.ITEMCLASSCODE, 6, false, "000000"));

        // The loop starts at 1 so the names run SELECTIVEITEM1 through SELECTIVEITEM10, ten
        // one-character columns.
        for (int i = 1; i <= 10; i++) {
            // Locale.US keeps the digits those of the column names whatever the device's locale.
            // For i = 10 the name is SELECTIVEITEM10.
            String fieldName = String.format(Locale.US, "SELECTIVEITEM%1$d", i);
            addField(new CharacterField(fieldName, 1, false, "0"));
        }

        // Five two-character columns, ORDER1 to ORDER5, each passed "00" so both characters are
        // filled.
        for (int i = 1; i <= 5; i++) {
            String fieldName = String.format(Locale.US, "ORDER%1$d", i);
            addField(new CharacterField(fieldName, 2, false, "00"));
        }

        // BONNUMS is a NumberField, so its zero is passed as a Long rather than as a string like
        // the character columns.
        addField(new NumberField(Fields.BONNUMS, 2, false, 0L));

        // Six one-character flags, each passed "0".
        addField(new CharacterField(Fields.SINGLEITEMFLG, 1, false, "0"));
        addField(new CharacterField(Fields.NONPOINTFLG, 1, false, "0"));
        addField(new CharacterField(Fields.HASHITEMFLG, 1, false, "0"));
        addField(new CharacterField(Fields.PRHRFFLG, 1, false, "0"));
        addField(new CharacterField(Fields.NONSRVCHARGEFLG, 1, false, "0"));
        addField(new CharacterField(Fields.OPENPLUFLG, 1, false, "0"));

        // SCALABLE, TARELINK, COMMISSION1 and COMMISSION2 are given no string argument, unlike the
        // flags above.
        addField(new CharacterField(Fields.SCALABLE, 1, true));

        addField(new CharacterField(Fields.TARELINK, 2, true));

        addField(new CharacterField(Fields.COMMISSION1, 1, true));
        addField(new CharacterField(Fields.COMMISSION2, 1, true));

        addField(new CharacterField(Fields.PROPERTY, 80,
                true, String.format(Locale.US, "%080d", 0)));

        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
