/*
 * Maps one row of the CSM001 tax table in the SETTING database to a Table record, keyed by the
 * two-character TAXCODE. Besides the named columns, it defines sixty numeric columns, BREAKPOINT1
 * to BREAKPOINT60, built in a loop. These have no Fields constants, so code that reads them must
 * build the same names. Records start empty or are filled from a Cursor or a JSONObject through
 * the inherited parse methods.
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

import java.util.Locale;

import org.json.JSONObject;

/**
 * CASIO compatible CSM001 Tax master table representation.
 * Note that the table definition should match perfectly.
 *
 * @see fi.dalrenor.casio.model.Table for more info
 */
@TableInfo(database = "SETTING", primaryKey = "TAXCODE", tablename = "CSM001")
public final class TaxMaster extends Table {

  public interface Fields extends Field.CommonFields {
    String TAXCODE = "TAXCODE";
    String TAXNAME = "TAXNAME";
    String TAXABLEAMTNAME = "TAXABLEAMTNAME";
    String TAXAMTNAME = "TAXAMTNAME";
    String TAXTYPE = "TAXTYPE";
    String TAXRATE = "TAXRATE";
    String TAXROUNDTYPE = "TAXROUNDTYPE";
    String VATLINK1 = "VATLINK1";
    String VATLINK2 = "VATLINK2";
    String MAXTABLEAMT = "MAXTABLEAMT";
    String SUMCYCLICPATT = "SUMCYCLICPATT";
    String CYCLICNUMBER = "CYCLICNUMBER";
    String NONCYCLICAMT = "NONCYCLICAMT";
  }

  public TaxMaster(Version.VERSION version) {
    super(version);
  }

  public TaxMaster(Version.VERSION version, Cursor cursor) throws CasioException {
    super(version);
    parse(cursor);
  }

  public TaxMaster(Version.VERSION version, JSONObject json) throws CasioException {
    super(version);
    parse(json);
  }

  @Override
  protected void defineFields() {
    addField(new CharacterField(Fields.TAXCODE, 2, false));            // primary key
    addField(new CharacterField(Fields.TAXNAME, 0x18, true));
    addField(new CharacterField(Fields.TAXABLEAMTNAME, 0x18, true));
    addField(new CharacterField(Fields.TAXAMTNAME, 0x18, true));
    addField(new CharacterField(Fields.TAXTYPE, 1, false));
    // Every NumberField in this table, including the breakpoints, passes 0L as its final argument,
    // which the number fields of the currency tables do not.
    addField(new NumberField(Fields.TAXRATE, 6, 3, false, 0L));
    addField(new CharacterField(Fields.TAXROUNDTYPE, 1, false));
    addField(new CharacterField(Fields.VATLINK1, 2, true));
    addField(new CharacterField(Fields.VATLINK2, 2, true));
    addField(new NumberField(Fields.MAXTABLEAMT, 4, false, 0L));
    addField(new NumberField(Fields.SUMCYCLICPATT, 4, false, 0L));
    addField(new NumberField(Fields.CYCLICNUMBER, 2, false, 0L));
    addField(new NumberField(Fields.NONCYCLICAMT, 4, false, 0L));
    // Runs i from 1 through 60 inclusive. The names are not zero-padded, so i = 7 gives
    // BREAKPOINT7 and i = 12 gives BREAKPOINT12.
    for (int i = 1; i <= 60; i++) {
      // Locale.US keeps the digits ASCII whatever the device locale, so the generated names stay
      // the same on every device.
      addField(new NumberField(String.format(Locale.US, "BREAKPOINT%1$d", i), 2, false, 0L));
    }
    addField(new CharacterField(Fields.REMARKS, 128, true));
    addField(new DateTimeField(Fields.CREATEDATETIME));
    addField(new DateTimeField(Fields.UPDATEDATETIME));
  }
}
