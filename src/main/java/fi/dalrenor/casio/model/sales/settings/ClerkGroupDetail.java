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
 * A Clerk Group Detail.
 *
 * Fields:
 * <ul>
 *     <li>CLKGRPCODE - Clerk Group Code</li>
 *     <li>CLKSETCODE - Clerk Setting Code</li>
 *     <li>VALUE - Value</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSB006",
    primaryKey = {
        ClerkGroupDetail.Fields.CLKGRPCODE,
        ClerkGroupDetail.Fields.CLKSETCODE
    }
)
public final class ClerkGroupDetail extends Table {

    // CLKGRPCODE and CLKSETCODE together form the primary key. A group may have many rows, but
    // only one per setting code.
    public interface Fields extends Field.CommonFields {
        String CLKGRPCODE = "CLKGRPCODE";
        String CLKSETCODE = "CLKSETCODE";
        String VALUE = "VALUE";
    }

    /**
     * Constructs a new ClerkGroupDetail.
     *
     * @param version
     *                  the version of the Table
     */
    public ClerkGroupDetail(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new ClerkGroupDetail with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version of the Table
     * @param cursor
     *            a cursor pointing to the ClerkGroupDetail
     * @throws CasioException
     *            if the ClerkGroupDetail could not be parsed from the Cursor
     */
    public ClerkGroupDetail(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // A parse failure surfaces as CasioException from the constructor, and no instance is
        // created.
        parse(cursor);
    }

    /**
     * Constructs a new ClerkGroupDetail from a JSONObject.
     *
     * @param version
     *                  the version of the Table
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public ClerkGroupDetail(final Version.VERSION version, final JSONObject object) throws CasioException {
        super(version);
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // Length 6 matches CLKGRPCODE in ClerkGroup and Clerk.
        addField(new CharacterField(Fields.CLKGRPCODE, 6, false));
        // CLKSETCODE, the second half of the key, allows up to 80 characters.
        addField(new CharacterField(Fields.CLKSETCODE, 80, false));
        // VALUE is a CharacterField, so every setting value is kept as text of at most 256
        // characters.
        addField(new CharacterField(Fields.VALUE, 256, false));
        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
