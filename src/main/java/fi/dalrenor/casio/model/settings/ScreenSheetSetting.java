package fi.dalrenor.casio.model.settings;

import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;
import fi.dalrenor.casio.model.fields.FieldValidator;
import fi.dalrenor.casio.model.fields.NumberField;

import org.json.JSONObject;

/**
 * SCREEN SHEET SETTING (CSB022)
 * This file defines the ‘toppages’ which are displayed in the popup menu on each operation screen.
 * A series of pages linked to one toppage are defined here.
 *
 */
@TableInfo(
        database = "SETTING",
        tablename = "CSB022",
        primaryKey = {
                    ScreenSheetSetting.Fields.SHEETTYPE,
                    ScreenSheetSetting.Fields.SHEETNUMBER,
                    ScreenSheetSetting.Fields.SHEETSEQCODE
                }
)
public final class ScreenSheetSetting extends Table {

    // Every validator below returns true for any field. They are attached per column in
    // defineFields, and are static so that they exist when the Table constructor calls it.
    private static final FieldValidator sheetTypeValidator = new FieldValidator() {
        @Override
        public boolean validate(Field field) {
            // TODO: Fill this with reasonable value (external/internal file check etc)
            return true;
        }
    };
    private static final FieldValidator sheetArrangeValidator = new FieldValidator() {
        @Override
        public boolean validate(Field field) {
            // TODO: Fill this with reasonable value (external/internal file check etc)
            return true;
        }
    };
    private static final FieldValidator sheetSeqCodeValidator = new FieldValidator() {
        @Override
        public boolean validate(Field field) {
            // TODO: Fill this with reasonable value (external/internal file check etc)
            return true;
        }
    };
    private static final FieldValidator useCoordinateValidator = new FieldValidator() {
        @Override
        public boolean validate(Field field) {
            return true; // TODO: Value must be number (todo in char field)
        }
    };
    private static final FieldValidator imageFlagValidator = new FieldValidator() {
        @Override
        public boolean validate(Field field) {
            return true; // TODO: Value must be number (todo in char field)
        }
    };

    public ScreenSheetSetting(Version.VERSION version) {
        super(version);
    }

    @Override
    protected void defineFields() {
        // The key is SHEETTYPE, SHEETNUMBER and SHEETSEQCODE. SHEETARRANGE sits between them in
        // field order but is not part of the key. SHEETTYPE takes SheetTypes values.
        addField(new CharacterField(Fields.SHEETTYPE, 32, false, sheetTypeValidator));
        addField(new NumberField(Fields.SHEETNUMBER, 10, false));
        // One digit holds the SheetArrangements values 0 and 1.
        addField(new NumberField(Fields.SHEETARRANGE, 1, false, sheetArrangeValidator));
        // SHEETSEQCODE is a NumberField, but SheetSeqCodes.SELF is the String "0", so comparing
        // them needs a conversion.
        addField(new NumberField(Fields.SHEETSEQCODE, 10, false, sheetSeqCodeValidator));

        // These three columns have the same widths as the ImageLayoutSettings (CSB012) key, and
        // CODE has the same "0" initial value.
        addField(new CharacterField(Fields.CONTROLTYPE, 64, false));
        addField(new CharacterField(Fields.THEME, 16, false));
        addField(new CharacterField(Fields.CODE, 16, false, "0"));
        // USECOORDINATE is a one-character string holding a UserCoordinates code, not a number.
        // The initial "0" is DO_NOT_USE_XY.
        addField(new CharacterField(Fields.USECOORDINATE, 1, false, "0", useCoordinateValidator));

        // Number field with no decimals, all initial values are zero
        addField(new NumberField(Fields.POSITIONX, 10, false, 0L));
        // POSITIONX and POSITIONY are read as pixels only when USECOORDINATE is USE_XY.
        addField(new NumberField(Fields.POSITIONY, 10, false, 0L));
        addField(new NumberField(Fields.WIDTH, 10, false, 0L));
        addField(new NumberField(Fields.HEIGHT, 10, false, 0L));
        addField(new CharacterField(Fields.LABEL, 128, true));
        // Number field, can be null
        addField(new NumberField(Fields.FOREGROUNDCOLOR, 10, true));
        // Number field, can be null
        addField(new NumberField(Fields.BACKGROUNDCOLOR, 10, true));
        // Number field, can be null
        addField(new NumberField(Fields.OPTIONCOLOR, 10, true));

        // IMAGEFLAG holds an ImageFlags code from "0" to "4" as text. The initial "0" is NO_IMAGE.
        addField(new CharacterField(Fields.IMAGEFLAG, 1, false, "0", imageFlagValidator));

        // A second control/theme/code triple with the same widths as above. It is nullable, so a
        // sheet may have no background image.
        addField(new CharacterField(Fields.BGIMGCONTROLTYPE, 64, true));
        addField(new CharacterField(Fields.BGIMGTHEME, 16, true));
        addField(new CharacterField(Fields.BGIMGCODE, 16, true));

        // Number field with no decimals, can be null
        addField(new NumberField(Fields.FONTSIZE, 2, true));

        // Free text up to 64 characters, nullable.
        addField(new CharacterField(Fields.OPERATIONMODE, 64, true));
        addField(new CharacterField(Fields.DISPMODE, 64, true));

        addField(new CharacterField(Fields.REMARKS, 128, true));
        addField(new DateTimeField(Fields.CREATEDATETIME));
        addField(new DateTimeField(Fields.UPDATEDATETIME));
    }

    // No JSON form: getJson always throws UnsupportedOperationException.
    @Override
    public JSONObject getJson(boolean formatDatesToUTC) {
        throw new UnsupportedOperationException();
    }

    public interface Fields extends Field.CommonFields {
        String SHEETTYPE = "SHEETTYPE";
        String SHEETNUMBER = "SHEETNUMBER";
        String SHEETSEQCODE = "SHEETSEQCODE";
        String SHEETARRANGE = "SHEETARRANGE";

        String CONTROLTYPE = "CONTROLTYPE";
        String THEME = "THEME";
        String CODE = "CODE";
        String USECOORDINATE = "USECOORDINATE";

        String POSITIONX = "POSITIONX";
        String POSITIONY = "POSITIONY";
        String WIDTH = "WIDTH";
        String HEIGHT = "HEIGHT";
        String LABEL = "LABEL";
        String FOREGROUNDCOLOR = "FOREGROUNDCOLOR";
        String BACKGROUNDCOLOR = "BACKGROUNDCOLOR";
        String OPTIONCOLOR = "OPTIONCOLOR";

        String IMAGEFLAG = "IMAGEFLAG";
        String BGIMGCONTROLTYPE = "BGIMGCONTROLTYPE";
        String BGIMGTHEME = "BGIMGTHEME";
        String BGIMGCODE = "BGIMGCODE";

        String FONTSIZE = "FONTSIZE";
        String OPERATIONMODE = "OPERATIONMODE";
        String DISPMODE = "DISPMODE";
    }

    // Values must fit SHEETTYPE's 32 characters. The longest, DEFAULTFUNCTIONBUTTON, is 21.
    public interface SheetTypes {
        /** Main item number selection menu */
        String ITEM = "ITEM";
        /** Sheet to be opened if there are more sheets than one in the item category */
        String ITEMSHEETSELECTION = "ITEMSHEETSELECTION";
        /** Item order (right) side buttons */
        String DEFAULTITEMBUTTON = "DEFAULTITEMBUTTON";
        /** Bottom buttons */
        String DEFAULTFUNCTIONBUTTON = "DEFAULTFUNCTIONBUTTON";
        /** Function panel */
        String FUNCTION = "FUNCTION";
        /** Popup list with codename search hits */
        String POPUPLIST = "POPUPLIST";
        /** Clerk panel */
        String CLERKTAB = "CLERKTAB";
        /** Table open/move/split panel */
        String TABLETAB = "TABLETAB";
        /** Task (recall pending orders) panel */
        String TASKTAB = "TASKTAB";
        /** Check consolidation panel */
        String CHECKTAB = "CHECKTAB";
    }

    // These are boxed Integers compared against SHEETARRANGE, so use equals rather than identity.
    public interface SheetArrangements {
        /** Casio is responsible of item layout allocation, and logic in all sheetSeqCodes. */
        Integer AUTOMATIC_ITEM_LAYOUT = 0;
        /** Main sheetSeqCode: Item layout logic is defined by concerned control function setting.
         *  Other sheetSeqCodes: same logic as 'automatic' (id: 0) */
        Integer MANUAL_ITEM_LAYOUT = 1;

    }

    public interface SheetSeqCodes {
        String SELF = "0";
    }

    // Codes are one-character strings so they fit USECOORDINATE.
    public interface UserCoordinates {
        /** Coordinates are NOT used: sheets are calculated by Android cell panel coordinates */
        String DO_NOT_USE_XY = "0";
        /** Coordinates are USED: POSITIONX & POSITIONY in pixels */
        String USE_XY = "1";
    }

    // Codes are one-character strings so they fit IMAGEFLAG.
    public interface ImageFlags {
        /** No image */
        String NO_IMAGE = "0";
        /** Big image */
        String BIG_IMAGE = "1";
        /** Invalid: will be control code */
        String INVALID = "2";
        /** Small image (outsize) */
        String SMALL_IMAGE_3 = "3";
        /** Small image (in box) */
        String SMALL_IMAGE_4 = "4";
    }
}
