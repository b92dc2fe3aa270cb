/*
 * Describes one row of the clerk consolidation setting table in the SETTING database, keyed by the
 * sum code alone. Each row links a sum code and an optional name to a target, given as a type and
 * a code. A row can start empty from a version, or be filled from a database Cursor or a
 * JSONObject. In both fill paths super(version) runs before parse, so whatever the base Table sets
 * up for that version is in place before any value is read.
 */
package fi.dalrenor.casio.model.settings;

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
 * Clerk consolidation definition file (CSB013)
 *
 */
@TableInfo(
        database = "SETTING",
        tablename = "CSB013",
        primaryKey = ClerkConsolidationSettings.Fields.CLKSUMCODE
)
public final class ClerkConsolidationSettings extends Table {

    public ClerkConsolidationSettings(Version.VERSION version) {
        super(version);
    }

    /**
     * The caller must have the cursor on the wanted row; any CasioException from parse propagates
     * out of the constructor.
     */
    public ClerkConsolidationSettings(Version.VERSION version, Cursor c) throws CasioException {
        super(version);
        parse(c);
    }

    /**
     * Same order as the Cursor form; this is the only class here with a JSON constructor.
     */
    public ClerkConsolidationSettings(Version.VERSION version, JSONObject json) throws CasioException {
        super(version);
        parse(json);
    }

    @Override
    protected void defineFields() {
        // The key code, target type and target code are created with the false flag, while only
        // the name and remarks carry true.
        addField(new CharacterField(Fields.CLKSUMCODE, 6, false));
        addField(new CharacterField(Fields.CLKSUMNAME, 24, true));
        addField(new CharacterField(Fields.SUMTARGETTYPE, 2, false));
        addField(new CharacterField(Fields.SUMTARGETCODE, 16, false));

        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }

    public interface Fields extends Field.CommonFields {
        String CLKSUMCODE = "CLKSUMCODE";
        String CLKSUMNAME = "CLKSUMNAME";
        String SUMTARGETTYPE = "SUMTARGETTYPE";
        String SUMTARGETCODE = "SUMTARGETCODE";
    }
}
