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
 * A Selective Item.
 *
 * Fields:
 * <ul>
 *     <li>SELECTIVEITEM - Selective Item Code</li>
 *     <li>SELECTIVEITEMNAME - Selective Item Name</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSA003",
    primaryKey = SelectiveItem.Fields.SELECTIVEITEM
)
public final class SelectiveItem extends Table {

    /**
     * SELECTIVEITEM is the primary key. REMARKS and the two timestamps are inherited from
     * Field.CommonFields.
     */
    public interface Fields extends Field.CommonFields {
        String SELECTIVEITEM = "SELECTIVEITEM";
        String SELECTIVEITEMNAME = "SELECTIVEITEMNAME";
    }

    /**
     * Constructs a new SelectiveItem.
     *
     * @param version
     *                  the version
     *                  of the Table
     */
    public SelectiveItem(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new SelectiveItem with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version
     * @param cursor
     *            a cursor pointing to the SelectiveItem
     * @throws CasioException
     *            if the SelectiveItem could not be parsed from the Cursor
     */
    public SelectiveItem(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // Parsing happens in the constructor, so a CasioException means no SelectiveItem is
        // created.
        parse(cursor);
    }

    /**
     * Constructs a new SelectiveItem from a JSONObject.
     *
     * @param version
     *                  the version of the Table
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public SelectiveItem(final Version.VERSION version, final JSONObject object) throws CasioException {
        super(version);
        // The same holds for JSON input.
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // The code is a two-character CharacterField, so "1" and "01" would be distinct keys.
        addField(new CharacterField(Fields.SELECTIVEITEM, 2, false));
        addField(new CharacterField(Fields.SELECTIVEITEMNAME, 40, true));
        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
