package fi.dalrenor.casio.model.system;

import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;
import fi.dalrenor.casio.model.fields.FieldValidator;

import org.json.JSONObject;

/**
 * CASIO compatible CTS003 StartApp table representation.
 * Note that the table definition should match perfectly.
 *
 * @see fi.dalrenor.casio.model.Table for more info on definition specifics
 */
@TableInfo(database = "SETTING", primaryKey = "STARTAPPCODE", tablename =
    "CTS003")
public final class StartApp extends Table {

  public interface Fields extends Field.CommonFields {
    String STARTAPPCODE = "STARTAPPCODE";
    String STARTAPPNAME = "STARTAPPNAME";
    String STARTTYPE = "STARTTYPE";
    String INLINENO = "INLINENO";
    String STARTPROP = "STARTPROP";
    String INTENTPACKAGE = "INTENTPACKAGE";
    String INTENTCLASS = "INTENTCLASS";
    String INTENTACTION = "INTENTACTION";
    String INTENTCATEGORY = "INTENTCATEGORY";
    String INTENTPARAMETER = "INTENTPARAMETER";
  }

  // Validator to make sure that STARTAPPCODE is in legal range. Static, as are the others here, so
  // that it exists when the Table constructor calls defineFields.
  private static final FieldValidator startAppCodeValidator = new FieldValidator() {
    // Reads the passed STARTAPPCODE field. Null text returns false.
    // Non-numeric text prints a stack trace and returns false.
    @Override
    public boolean validate(Field field) {
      String text = (String) field.getValue();
      if (text != null) {
        try {
          Integer value = Integer.parseInt(text);
          if ((value >= 40000 && value <= 99999) || (value >= 300001 && value <= 309999)) {
            return true;
          } else {
            Log.e(this, "AppCode in illegal range");
          }
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      return false;
    }
  };

  /**
   * This interface defines start type options to be used with StartApp entity
   */
  public interface StartTypes {
    /**
     * Single-character codes, so they fit the one-character STARTTYPE column.
     */
    String START_ACTIVITY = "0";
    String START_SERVICE = "1";
    String ISSUE_BROADCAST = "2";
    String QUERY_CONTENTPROVIDER = "3";
  }

  /**
   * This interface defines start property options to be used with StartApp
   * entity
   */
  public interface StartProperties {
    /**
     * These codes are what startPropValidator accepts as the first character of STARTPROP.
     */
    String WITHOUT_CONDITION = "0";
    String NOT_WHILE_REGISTRATION = "1";
    String AFTER_FINALIZE = "2";
    String NOT_WHILE_SIGNON = "3";
    String AFTER_SIGNOFF = "4";
  }

  // Validator to make sure that STARTPROP, when set, starts with a known start property
  private static final FieldValidator startPropValidator = new FieldValidator() {
    // Null is accepted because STARTPROP is built with true as its third argument. Only the first
    // character is checked, so "2abc" passes and "5" fails.
    @Override
    public boolean validate(Field field) {
      String value = (String) field.getValue();
      if (value != null) {
        if (value.startsWith("0")
            || value.startsWith("1")
            || value.startsWith("2")
            || value.startsWith("3")
            || value.startsWith("4")
            ) {
          return true;
        } else {
          return false;
        }
      }
      return true;
    }
  };

  /**
   * This is the only constructor. StartApp is not built from a Cursor or JSON, unlike the currency
   * and tax tables.
   */
  public StartApp(Version.VERSION version) {
    super(version);
  }

  @Override
  protected void defineFields() {
    addField(new CharacterField(Fields.STARTAPPCODE, 6, false, startAppCodeValidator));       // primary key
    // 0x28 is 40.
    addField(new CharacterField(Fields.STARTAPPNAME, 0x28, true));
    // "0" is StartTypes.START_ACTIVITY.
    addField(new CharacterField(Fields.STARTTYPE, 1, false, "0"));
    addField(new CharacterField(Fields.INLINENO, 2, true));
    // Width 10 allows more than one character, but startPropValidator checks only the first.
    addField(new CharacterField(Fields.STARTPROP, 10, true, startPropValidator));
    // Each intent column is 0x100 (256) wide. INTENTPARAMETER is written in decimal as 1000.
    addField(new CharacterField(Fields.INTENTPACKAGE, 0x100, true));
    addField(new CharacterField(Fields.INTENTCLASS, 0x100, true));
    addField(new CharacterField(Fields.INTENTACTION, 0x100, true));
    addField(new CharacterField(Fields.INTENTCATEGORY, 0x100, true));
    addField(new CharacterField(Fields.INTENTPARAMETER, 1000, true));
    addField(new CharacterField(Fields.REMARKS, 128, true));
    addField(new DateTimeField(Fields.CREATEDATETIME));
    addField(new DateTimeField(Fields.UPDATEDATETIME));
  }

  /**
   * Every call throws UnsupportedOperationException, so StartApp rows cannot go through the JSON
   * export path.
   */
  @Override
  public JSONObject getJson(boolean formatDatesToUTC) {
    throw new UnsupportedOperationException();
  }
}
