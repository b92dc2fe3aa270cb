/*
 * Describes one row of the transaction key table in the SETTING database, keyed by function key
 * code. Each row ties a key code and name to a function code. Only the empty-row constructor
 * exists, and JSON export throws.
 */
package fi.dalrenor.casio.model.settings;

import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;

import org.json.JSONObject;

/**
 * Transaction key definition file on shared memory (CSB002)
 *
 */
@TableInfo(
        database = "SETTING",
        tablename = "CSB002",
        primaryKey = TransactionKeySettings.Fields.FUNCKEYCODE
)
public final class TransactionKeySettings extends Table {

    public TransactionKeySettings(Version.VERSION version) {
        super(version);
    }

    @Override
    protected void defineFields() {
        // All three columns here take the false flag, as do both key columns' peers; among the
        // character columns only REMARKS is created with true.
        addField(new CharacterField(Fields.FUNCKEYCODE, 6, false));
        addField(new CharacterField(Fields.FUNCKEYNAME, 24, false));
        addField(new CharacterField(Fields.FUNCTIONCODE, 6, false));

        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }

    /**
     * Throws UnsupportedOperationException on every call regardless of formatDatesToUTC.
     */
    @Override
    public JSONObject getJson(boolean formatDatesToUTC) {
        throw new UnsupportedOperationException();
    }

    public interface Fields extends Field.CommonFields {
        String FUNCKEYCODE = "FUNCKEYCODE";
        String FUNCKEYNAME = "FUNCKEYNAME";
        String FUNCTIONCODE = "FUNCTIONCODE";
    }
}
