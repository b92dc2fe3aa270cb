/*
 * Maps one row of the CSM019 currency exchange table in the SETTING database to a Table record,
 * keyed by CURRENCYCODE. A record is created empty from a Version.VERSION, or filled from a Cursor
 * or a JSONObject by the inherited parse methods. defineFields lists the twelve columns with their
 * sizes. The Fields constants give the names to use when reading or setting those columns.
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
 * CASIO compatible CSM019 Currency exchange master table representation.
 * Note that the table definition should match perfectly.
 *
 * @see fi.dalrenor.casio.model.Table for more info on definition specifics
 */
@TableInfo(database = "SETTING", primaryKey = "CURRENCYCODE", tablename = "CSM019")
public final class CurrencyExchangeMaster extends Table {

  /**
   * Column names for this table; REMARKS, CREATEDATETIME and UPDATEDATETIME come from
   * Field.CommonFields and are not redeclared here.
   */
  public interface Fields extends Field.CommonFields {
    String CURRENCYCODE = "CURRENCYCODE";
    String CURRENCYNAME = "CURRENCYNAME";
    String CURRENCYSIGN = "CURRENCYSIGN";
    String EXCHANGERATE = "EXCHANGERATE";
    String ROUNDING = "ROUNDING";
    String ADDMODE = "ADDMODE";
    String ADDCHAR = "ADDCHAR";
    String SEPCHAR = "SEPCHAR";
    String CURRENCYDRAWER = "CURRENCYDRAWER";
  }

  public CurrencyExchangeMaster(Version.VERSION version) {
    super(version);
  }

  /**
   * Fills the new record with parse(cursor), and any failure reaches the caller as a
   * CasioException from the constructor.
   */
  public CurrencyExchangeMaster(Version.VERSION version, Cursor cursor) throws CasioException {
    super(version);
    parse(cursor);
  }

  public CurrencyExchangeMaster(Version.VERSION version, JSONObject json) throws CasioException {
    super(version);
    parse(json);
  }

  @Override
  protected void defineFields() {
    // CURRENCYCODE, CURRENCYNAME and EXCHANGERATE are the only columns here that pass false as
    // their last argument; the hex sizes are 0x18 = 24 and 0x0a = 10.
    addField(new CharacterField(Fields.CURRENCYCODE, 6, false));       // primary key
    addField(new CharacterField(Fields.CURRENCYNAME, 0x18, false));
    addField(new CharacterField(Fields.CURRENCYSIGN, 0x0a, true));
    addField(new NumberField(Fields.EXCHANGERATE, 9, 4, false));
    addField(new CharacterField(Fields.ROUNDING, 1, true));
    addField(new CharacterField(Fields.ADDMODE, 1, true));
    addField(new CharacterField(Fields.ADDCHAR, 2, true));
    addField(new CharacterField(Fields.SEPCHAR, 2, true));
    addField(new CharacterField(Fields.CURRENCYDRAWER, 1, true));
    addField(new CharacterField(Fields.REMARKS, 128, true));
    addField(new DateTimeField(Fields.CREATEDATETIME));
    addField(new DateTimeField(Fields.UPDATEDATETIME));
  }

}
