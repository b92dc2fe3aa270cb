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

import org.json.JSONObject;

/**
 * Mix and Match Condition Table.
 *
 * Fields:
 * <ul>
 *     <li>MMCODE - Multiple sales code</li>
 *     <li>LISTNUMBER - Condition list number.</li>
 *     <li>ITEMTYPE - Item type</li>
 *     <li>ITEMCODE - Item code</li>
 *     <li>QTY - Quantity</li>
 *     <li>VALUE - Value</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSA006",
    primaryKey = {
        MixnMatchCondition.Fields.MMCODE,
        MixnMatchCondition.Fields.LISTNUMBER
    }
)
public final class MixnMatchCondition extends Table {

    // MMCODE and LISTNUMBER together form the primary key. One mix and match code can hold several
    // condition rows, one per list number.
    public interface  Fields extends Field.CommonFields {
        String MMCODE = "MMCODE";
        String LISTNUMBER = "LISTNUMBER";
        String ITEMTYPE = "ITEMTYPE";
        String ITEMCODE = "ITEMCODE";
        String QTY = "QTY";
        String VALUE = "VALUE";
    }

    /**
     * Constructs a new MixnMatchCondition table.
     *
     * @param version
     *                  The Version
     */
    public MixnMatchCondition(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new MixnMatchCondition with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version
     * @param cursor
     *            a cursor pointing to the MixnMatchCondition
     * @throws CasioException
     *            if the MixnMatchCondition could not be parsed from the Cursor
     */
    public MixnMatchCondition(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // A CasioException from parse leaves the constructor, so no MixnMatchCondition is
        // returned.
        parse(cursor);
    }

    /**
     * Constructs a new MixnMatchCondition from a JSONObject.
     *
     * @param version
     *                  the version
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public MixnMatchCondition(final Version.VERSION version, final JSONObject object)
            throws CasioException {
        super(version);
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // Length 6 matches MMCODE in ItemDiscount.
        addField(new CharacterField(Fields.MMCODE, 6, false));
        // LISTNUMBER is a two-character CharacterField, not a NumberField. As text, "1" and "01"
        // are different key values.
        addField(new CharacterField(Fields.LISTNUMBER, 2, false));

        addField(new CharacterField(Fields.ITEMTYPE, 1, true));
        // ITEMTYPE length 1 and ITEMCODE length 16 match TARGETITEMTYPE and TARGETITEMCODE in
        // ItemDiscount.
        addField(new CharacterField(Fields.ITEMCODE, 16, true));
        // QTY is a NumberField of length 2, unlike the character columns around it.
        addField(new NumberField(Fields.QTY, 2, false));

        addField(new CharacterField(Fields.VALUE, 256, true));
        addField(new CharacterField(Fields.REMARKS, 128, true));

        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
