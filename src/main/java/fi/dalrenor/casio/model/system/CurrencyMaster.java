/*
 * Maps one row of the CSM003 currency table in the SETTING database to a Table record. Its
 * compound key is CURRENCYCODE plus BILLCOINCODE, so one currency code can hold several bill and
 * coin rows. Records start empty from a Version.VERSION, or are filled from a Cursor or a
 * JSONObject by the inherited parse methods.
 */
package fi.dalrenor.casio.model.system;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;
import fi.dalrenor.casio.model.fields.NumberField;

import org.json.JSONObject;

/**
 * CASIO compatible CSM003 Currency master table representation.
 * Note that the table definition should match perfectly.
 *
 * @see fi.dalrenor.casio.model.Table for more info on definition specifics
 */
@TableInfo(database = "SETTING", primaryKey = {"CURRENCYCODE", "BILLCOINCODE"}, tablename
    = "CSM003")
public final class CurrencyMaster extends Table {

  public interface Fields extends Field.CommonFields {
    String CURRENCYCODE = "CURRENCYCODE";
    String BILLCOINCODE = "BILLCOINCODE";
    String BILLCOINNAME = "BILLCOINNAME";
    String BILLCOINAMT = "BILLCOINAMT";
  }

  public CurrencyMaster(Version.VERSION version) {
    super(version);
  }

  // Both parsing constructors call parse only after super(version) returns, and they let its
  // CasioException propagate.
  public CurrencyMaster(Version.VERSION version, Cursor cursor) throws CasioException {
    super(version);
    parse(cursor);
  }

  public CurrencyMaster(Version.VERSION version, JSONObject json) throws CasioException {
    super(version);
    parse(json);
  }

  @Override
  protected void defineFields() {
    // Both key parts pass false, as does BILLCOINNAME. BILLCOINAMT is a NumberField given a single
    // size of 10, unlike the two-size EXCHANGERATE in the exchange table.
    addField(new CharacterField(Fields.CURRENCYCODE, 6, false)); // part of primary key
    addField(new CharacterField(Fields.BILLCOINCODE, 6, false)); // part of primary key
    addField(new CharacterField(Fields.BILLCOINNAME, 0x18, false));
    addField(new NumberField(Fields.BILLCOINAMT, 10, false));
    addField(new CharacterField(Fields.REMARKS, 128, true));
    addField(new DateTimeField(Fields.CREATEDATETIME));
    addField(new DateTimeField(Fields.UPDATEDATETIME));
  }
}
