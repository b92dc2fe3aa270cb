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
 * A Clerk Group.
 *
 * Fields:
 * <ul>
 *     <li>CLKGRPCODE - Clerk Group Code</li>
 *     <li>CLKGRPNAME - Clerk Group Name</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSB005",
    primaryKey = ClerkGroup.Fields.CLKGRPCODE
)
public final class ClerkGroup extends Table {

    /**
     * CLKGRPCODE is the primary key. The REMARKS and timestamp names come from Field.CommonFields.
     */
    public interface Fields extends Field.CommonFields {
        String CLKGRPCODE = "CLKGRPCODE";
        String CLKGRPNAME = "CLKGRPNAME";
    }

    /**
     * Constructs a new ClerkGroup.
     *
     * @param version
     *                  the version of the Table
     */
    public ClerkGroup(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new ClerkGroup with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version of the Table
     * @param cursor
     *            a cursor pointing to the ClerkGroup
     * @throws CasioException
     *            if the ClerkGroup could not be parsed from the Cursor
     */
    public ClerkGroup(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // A CasioException from parse escapes the constructor, so no half-parsed ClerkGroup
        // reaches the caller.
        parse(cursor);
    }

    /**
     * Constructs a new ClerkGroup from a JSONObject.
     *
     * @param version
     *                  the version of the Table
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public ClerkGroup(final Version.VERSION version, final JSONObject object) throws CasioException {
        super(version);
        // Same rule for JSON input: a failed parse means no instance is returned.
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // Length 6 must agree with CLKGRPCODE in Clerk and ClerkGroupDetail, which use the same
        // column name and length.
        addField(new CharacterField(Fields.CLKGRPCODE, 6, false));
        addField(new CharacterField(Fields.CLKGRPNAME, 40, true));
        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
