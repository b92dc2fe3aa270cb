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
 * Clerk table.
 *
 * Fields:
 * <ul>
 *     <li>CLKCODE - Clerk Code</li>
 *     <li>CLKNAME - Clerk Name</li>
 *     <li>CLKFULLNAME - Clerk Full Name</li>
 *     <li>PASSWORD - Clerk Password</li>
 *     <li>CLKGRPCODE - Clerk Group Code</li>
 *     <li>DRAWERNUMBER - Drawer Number</li>
 *     <li>CLKINTCODE - Clerk Intermediate Code</li>
 *     <li>NBCHKNUMFROM - NB Check Number From</li>
 *     <li>NBCHKNUMTO - NB Check Number To</li>
 *     <li>UNUSABLE - Clerk unusable flag</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSB004",
    primaryKey = Clerk.Fields.CLKCODE
)
public final class Clerk extends Table {

    /**
     * Column names used by defineFields and by the primary key. REMARKS, CREATEDATETIME and
     * UPDATEDATETIME are inherited from Field.CommonFields rather than declared here.
     */
    public interface Fields extends Field.CommonFields {
        String CLKCODE = "CLKCODE";
        String CLKNAME = "CLKNAME";
        String CLKFULLNAME = "CLKFULLNAME";
        String PASSWORD = "PASSWORD";
        String CLKGRPCODE = "CLKGRPCODE";
        String DRAWERNUMBER = "DRAWERNUMBER";
        String CLKINTCODE = "CLKINTCODE";
        String NBCHKNUMFROM = "NBCHKNUMFROM";
        String NBCHKNUMTO = "NBCHKNUMTO";
        String UNUSABLE = "UNUSABLE";
    }

    /**
     * Constructs a new Clerk.
     *
     * @param version
     *            the version of the Table
     */
    public Clerk(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new Clerk with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version of the Table
     * @param cursor
     *            a cursor pointing to the Clerk
     * @throws CasioException
     *            if the Clerk could not be parsed from the Cursor
     */
    public Clerk(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // Parsing runs inside the constructor, so if it throws CasioException the caller never
        // receives a Clerk.
        parse(cursor);
    }

    /**
     * Constructs a new Clerk from a JSONObject.
     *
     * @param version
     *                  the version of the Table
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public Clerk(final Version.VERSION version, final JSONObject object) throws CasioException {
        super(version);
        // As with the Cursor constructor, a failed parse leaves no Clerk behind.
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // CLKCODE is the primary key. DallasKey declares its CLKCODE with the same length of 10,
        // so change both together.
        addField(new CharacterField(Fields.CLKCODE, 10, false));
        addField(new CharacterField(Fields.CLKNAME, 24, false));
        addField(new CharacterField(Fields.CLKFULLNAME, 36, true));
        addField(new CharacterField(Fields.PASSWORD, 20, true));
        // Length 6 matches CLKGRPCODE in ClerkGroup and ClerkGroupDetail, which use the same
        // column name.
        addField(new CharacterField(Fields.CLKGRPCODE, 6, false));
        addField(new CharacterField(Fields.DRAWERNUMBER, 1, false));
        addField(new CharacterField(Fields.CLKINTCODE, 6, false));
        // Both ends of the NB check number range, NBCHKNUMFROM and NBCHKNUMTO, are declared with
        // length 6.
        addField(new CharacterField(Fields.NBCHKNUMFROM, 6, false));
        addField(new CharacterField(Fields.NBCHKNUMTO, 6, false));
        addField(new CharacterField(Fields.UNUSABLE, 1, false));
        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
