/*
 * Maps one row of the CSM002 currency type table in the SETTING database to a Table record, keyed
 * by CURRENCYCODE. Each record holds a name, a sign and a sub-sign text, plus the one- and
 * two-character ADDMODE, ADDCHAR and SEPCHAR codes. As with the other masters, a record is built
 * empty from a Version.VERSION or filled from a Cursor or a JSONObject. The inherited parse
 * methods do the filling and can throw CasioException.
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

import org.json.JSONObject;

/**
 * CASIO compatible CSM002 Currency type master table representation.
 * Note that the table definition should match perfectly.
 *
 * @see fi.dalrenor.casio.model.Table for more info on definition specifics
 */
@TableInfo(database = "SETTING", primaryKey = "CURRENCYCODE", tablename = "CSM002")
public final class CurrencyTypeMaster extends Table {

  /**
   * Shares the CURRENCYCODE, CURRENCYNAME, CURRENCYSIGN, ADDMODE, ADDCHAR and SEPCHAR names with
   * CurrencyExchangeMaster; only SUBCURRENCYSIGN is new here.
   */
  public interface Fields extends Field.CommonFields {
    String CURRENCYCODE = "CURRENCYCODE";
    String CURRENCYNAME = "CURRENCYNAME";
    String CURRENCYSIGN = "CURRENCYSIGN";
    String SUBCURRENCYSIGN = "SUBCURRENCYSIGN";
    String ADDMODE = "ADDMODE";
    String ADDCHAR = "ADDCHAR";
    String SEPCHAR = "SEPCHAR";
  }

  public CurrencyTypeMaster(Version.VERSION version) {
    super(version);
  }

  public CurrencyTypeMaster(Version.VERSION version, Cursor cursor) throws CasioException {
    super(version);
    parse(cursor);
  }

  public CurrencyTypeMaster(Version.VERSION version, JSONObject json) throws CasioException {
    super(version);
    parse(json);
  }

  @Override
  protected void defineFields() {
    // Unlike the exchange table, CURRENCYNAME here passes true, so CURRENCYCODE is the only column
    // given false.
    addField(new CharacterField(Fields.CURRENCYCODE, 6, false));         // primary key
    addField(new CharacterField(Fields.CURRENCYNAME, 0x18, true));
    addField(new CharacterField(Fields.CURRENCYSIGN, 0x0a, true));
    addField(new CharacterField(Fields.SUBCURRENCYSIGN, 0x0a, true));
    addField(new CharacterField(Fields.ADDMODE, 1, true));
    addField(new CharacterField(Fields.ADDCHAR, 2, true));
    addField(new CharacterField(Fields.SEPCHAR, 2, true));
    addField(new CharacterField(Fields.REMARKS, 128, true));
    addField(new DateTimeField(Fields.CREATEDATETIME));
    addField(new DateTimeField(Fields.UPDATEDATETIME));
  }

}
