package fi.dalrenor.casio.model.sales.settings;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;

import org.json.JSONObject;

/**
 * The Item Classification.
 *
 * Fields:
 * <ul>
 *     <li>ITEMCLASSCODE - Item Classification Code</li>
 *     <li>ITEMCLASSNAME - Item Classification Name</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSA002",
    primaryKey = ItemClassification.Fields.ITEMCLASSCODE
)
public final class ItemClassification extends Table {

    /**
     * ITEMCLASSCODE is the primary key. REMARKS and the timestamps come from Field.CommonFields.
     */
    public interface Fields extends Field.CommonFields {
        String ITEMCLASSCODE = "ITEMCLASSCODE";
        String ITEMCLASSNAME = "ITEMCLASSNAME";
    }

    /**
     * Constructs a new ItemClassification.
     *
     * @param version
     *                  the version of the Table
     */
    public ItemClassification(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new ItemClassification with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version
     *                    of the Table
     * @param cursor
     *            a cursor pointing to the ItemClassification
     * @throws CasioException
     *            if the ItemClassification could not be parsed from the Cursor
     */
    public ItemClassification(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // Parsing happens in the constructor, so a CasioException means no ItemClassification is
        // created.
        parse(cursor);
    }

    /**
     * Constructs a new ItemClassification from a JSONObject.
     *
     * @param version
     *                  the version of the Table
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public ItemClassification(final Version.VERSION version, final JSONObject object)
            throws CasioException {
        super(version);
        // The same applies to JSON input.
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // Length 6 matches ITEMCLASSCODE in ItemSetting. The string "000000" passed there has
        // exactly six characters.
        addField(new CharacterField(Fields.ITEMCLASSCODE, 6, false));
        addField(new CharacterField(Fields.ITEMCLASSNAME, 40, true));
        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
