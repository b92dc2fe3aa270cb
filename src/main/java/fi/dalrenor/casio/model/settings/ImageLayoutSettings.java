/*
 * Holds one control icon row in the SETTING database, keyed together by control type, theme and
 * code. Its columns include two binary payloads, the graphic data and a nine-patch chunk,
 * alongside a file name. Only an empty-row constructor exists, and JSON export throws.
 */
package fi.dalrenor.casio.model.settings;

import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.BinaryField;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;

import org.json.JSONObject;

/**
 * This file stores ‘controls’ and their icon images. Icons can be displayed on control buttons in the screen layout of functions etc.
 *
 */
@TableInfo(
        database = "SETTING",
        tablename = "CSB012",
        primaryKey = {
                    ImageLayoutSettings.Fields.CONTROLTYPE,
                    ImageLayoutSettings.Fields.THEME,
                    ImageLayoutSettings.Fields.CODE
                }
)
public final class ImageLayoutSettings extends Table {

    public ImageLayoutSettings(Version.VERSION version) {
        super(version);
    }

    @Override
    protected void defineFields() {
        addField(new CharacterField(Fields.CONTROLTYPE, 64, false));
        addField(new CharacterField(Fields.THEME, 16, false));
        // CODE is the only key column given an extra "0" argument, the same form
        // ScreenSheetSetting uses for its own CODE column.
        addField(new CharacterField(Fields.CODE, 16, false, "0"));
        // Both binary columns take the true flag while FILENAME takes false, so the file name is
        // required even when the image bytes are absent.
        addField(new BinaryField(Fields.GRAPHICDATA, 2, true));
        addField(new BinaryField(Fields.NINEPATCHCHUNK, 10, true));
        addField(new CharacterField(Fields.FILENAME, 40, false));

        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }

    // Every call throws UnsupportedOperationException whatever formatDatesToUTC is, so these rows
    // must be kept out of any JSON export path.
    @Override
    public JSONObject getJson(boolean formatDatesToUTC) {
        throw new UnsupportedOperationException();
    }

    public interface Fields extends Field.CommonFields {
        String CONTROLTYPE = "CONTROLTYPE";
        String THEME = "THEME";
        String CODE = "CODE";
        String GRAPHICDATA = "GRAPHICDATA";
        String NINEPATCHCHUNK = "NINEPATCHCHUNK";
        String FILENAME = "FILENAME";
    }
}
