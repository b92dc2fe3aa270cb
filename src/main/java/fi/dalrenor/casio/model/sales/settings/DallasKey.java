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
 * Table definition for Dallas key.
 *
 * Fields:
 * <ul>
 *     <li>DALLASKEYID - Dallas key ID</li>
 *     <li>CLKCODE - Clerk code</li>
 *     <li>REMARKS - Remarks</li>
 *     <li>CREATEDATETIME - Creating Date Time</li>
 *     <li>UPDATEDATETIME - Updating Date Time</li>
 * </ul>
 */
@TableInfo(
    database = "SETTING",
    tablename = "CSB010",
    primaryKey = DallasKey.Fields.DALLASKEYID
)
public final class DallasKey extends Table {

    /**
     * DALLASKEYID alone is the primary key. Each key id maps to one CLKCODE, while one clerk may
     * appear on several rows.
     */
    public interface Fields extends Field.CommonFields {
        String DALLASKEYID = "DALLASKEYID";
        String CLKCODE = "CLKCODE";
    }

    /**
     * Constructs a new DallasKey.
     *
     * @param version
     *                  The version
     */
    public DallasKey(final Version.VERSION version) {
        super(version);
    }

    /**
     * Constructs a new DallasKey with a Cursor that is positioned at the row to parse.
     *
     * @param version
     *                    the version
     * @param cursor
     *            a cursor pointing to the DallasKey
     * @throws CasioException
     *            if the DallasKey could not be parsed from the Cursor
     */
    public DallasKey(final Version.VERSION version, final Cursor cursor) throws CasioException {
        super(version);
        // If parse throws, the exception leaves the constructor and no DallasKey is returned.
        parse(cursor);
    }

    /**
     * Constructs a new DallasKey from a JSONObject.
     *
     * @param version
     *                  the version
     * @param object
     *            the object to parse
     * @throws CasioException
     *             if the parsing fails
     */
    public DallasKey(final Version.VERSION version, final JSONObject object) throws CasioException {
        super(version);
        parse(object);
    }

    /**
     * Defines all fields.
     */
    @Override
    protected void defineFields() {
        // A key id takes up to 12 characters.
        addField(new CharacterField(Fields.DALLASKEYID, 12, false));
        // Length 10 matches CLKCODE in Clerk, the column of the same name; keep them equal.
        addField(new CharacterField(Fields.CLKCODE, 10, false));
        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }
}
