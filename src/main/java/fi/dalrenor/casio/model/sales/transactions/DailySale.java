/*
 * Describes one sale header row of table CST004 in the SALESWORK database. defineFields registers
 * each column with its type and width, the cursor constructor fills the row through the inherited
 * parse, and three getters read single columns back as strings. The nested constant interfaces
 * hold the column names and the code values stored in the one-character REGMODE, REGTYPE and
 * REGFUNC columns. ArchievedSale reuses all of this for the archive table.
 */
package fi.dalrenor.casio.model.sales.transactions;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;
import fi.dalrenor.casio.model.fields.NumberField;

/**
 * Satış bilgileri veritabanı tablosu
 */

@TableInfo(tablename = "CST004", database = "SALESWORK", primaryKey = { "TERMINALNUMBER", "CONSECNUMBER", "CREATEDATETIME" } )
public class DailySale extends Table {
		
	// Builds a row for the given version without reading any cursor.
	public DailySale(Version.VERSION version) {
		super(version);
	}
	
	// Hands the cursor to the inherited parse right after super(version); a CasioException from
	// parsing reaches the caller, so no partly read object is returned.
	public DailySale(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	// Returns the ZCOUNTER column, a six-character CharacterField in defineFields, as its string
	// value.
	public String getZCounter() {
		return getField(Fields.ZCOUNTER).getStringValue();
	}

	public String getBusinessDate() {
		return getField(Fields.BIZDATE).getStringValue();
	}
	// UPDATEDATETIME is a DateTimeField, so this returns its string form through getStringValue
	// rather than a date object.
	public String getUpdateDateTime() {
		return getField(Fields.UPDATEDATETIME).getStringValue();
	}


	// Column names used as keys for addField and getField. REMARKS, CREATEDATETIME and
	// UPDATEDATETIME are used in defineFields without being declared here, so they are inherited
	// from Field.CommonFields.
	public interface Fields extends Field.CommonFields {
		
		String TERMINALNUMBER = "TERMINALNUMBER";
		String BIZDATE = "BIZDATE";
		String CONSECNUMBER = "CONSECNUMBER";
		String INVOICENUMBER = "INVOICENUMBER";
		String INVOICEDATE = "INVOICEDATE";
		String INVOICETIME = "INVOICETIME";
		String OPENCLKCODE = "OPENCLKCODE";
		String CLKCODE = "CLKCODE";
		String CLKNAME = "CLKNAME";
		/**
		 * <pre>
		 * CHAR (1)
		 * Satırın kayıt biçimi 
		 * 
		 * ”1” Kayıt, “2” İptal, “3” Düzeltme 
		 * </pre>
		 */
		String REGMODE = "REGMODE";
		/**
		 * <pre>
		 * CHAR (1)
		 * Satırın kayıt tipi 
		 * 
		 * ”1” Satış, “2” Para içeri alım,
		 * “3” Para dışarı alım, “4” Çek işleme, 
		 * “5” İşletme, “8" Eğitim, “9” Satış iptal 
		 * </pre>
		 */
		String REGTYPE = "REGTYPE";
		/**
		 * <pre>
		 * CHAR (1)
		 * Kayıt fonksiyonu 
		 * 
		 * İlgili fonksiyon için kayıt tipine bakın 
		 * </pre>
		 */
		String REGFUNC = "REGFUNC";
		String SALESTTLQTY = "SALESTTLQTY";
		String SALESTTLAMT = "SALESTTLAMT";
		String TAX1 = "TAX1";
		String TAX2 = "TAX2";
		String TAX3 = "TAX3";
		String TAX4 = "TAX4";
		String TAX5 = "TAX5";
		String TAX6 = "TAX6";
		String TAX7 = "TAX7";
		String TAX8 = "TAX8";
		String TAX9 = "TAX9";
		String TAX10 = "TAX10";
		String TA1 = "TA1";
		String TA2 = "TA2";
		String TA3 = "TA3";
		String TA4 = "TA4";
		String TA5 = "TA5";
		String TA6 = "TA6";
		String TA7 = "TA7";
		String TA8 = "TA8";
		String TA9 = "TA9";
		String TA10 = "TA10";
		String EX1 = "EX1";
		String EX2 = "EX2";
		String EX3 = "EX3";
		String EX4 = "EX4";
		String EX5 = "EX5";
		String EX6 = "EX6";
		String EX7 = "EX7";
		String EX8 = "EX8";
		String EX9 = "EX9";
		String EX10 = "EX10";
		String NONTAX = "NONTAX";
		String PROFITAMT = "PROFITAMT";
		String COVER = "COVER";
		String CUSTGPCODE = "CUSTGPCODE";
		String CUSTGPNAME = "CUSTGPNAME";
		String CUSTCODE = "CUSTCODE";
		String CUSTNAME = "CUSTNAME";
		String POINTTARGET = "POINTTARGET";
		String POINTPREVIOUS = "POINTPREVIOUS";
		String POINTGOT = "POINTGOT";
		String POINTUSED = "POINTUSED";
		String OPENCHKDATE = "OPENCHKDATE";
		String OPENCHKTIME = "OPENCHKTIME";
		String NBCHKDATE = "NBCHKDATE";
		String NBCHKTIME = "NBCHKTIME";
		String NBCHKNUMBER = "NBCHKNUMBER";
		String TABLENUMBER = "TABLENUMBER";
		String RELINVOICEDATE = "RELINVOICEDATE";
		String RELINVOICETIME = "RELINVOICETIME";
		String RELINVOICENUMBER = "RELINVOICENUMBER";
		String ZCOUNTER = "ZCOUNTER";

	}
	
	// Values of the REGMODE column, kept as one-character strings so they compare directly with
	// the string value of that CharacterField of width 1.
	public interface RegistrationMode {
		String REG = "1";
		String REFUND = "2";
		String CORRECTION = "3";
	}
	
	// Values of the REGTYPE column; codes 6 and 7 have no constant here.
	public interface RegistrationType {
		String SALES = "1";
		String IN_DRAWER = "2";
		String FROM_DRAWER = "3";
		String CASHING_CHECK = "4";
		String BUSINESS = "5";
		String TRAINING_SALES = "8";
		String SALES_CANCEL = "9";
	}
	
	// REGFUNC values only have a meaning together with REGTYPE, because the same codes repeat
	// across types: for example "2" is SALES_SEPERATED_PAYMENT when REGTYPE is "1", IN_DRAWER_LOAN
	// when it is "2", and FROM_DRAWER_BOTTLE_RETURN when it is "3".
	public interface RegistrationFunction {
		String SALES_NORMAL = "1";
		String SALES_SEPERATED_PAYMENT = "2";
		String SALES_COLLECTIVE_CHECKS = "3";
		/**
		 * Sales-cancel rows (REGTYPE "9") reuse the sales function codes, so these three are
		 * aliases with equal values, not new codes.
		 */
		String SALES_CANCEL_NORMAL = SALES_NORMAL;
		String SALES_CANCEL_SEPARATED_PAYMENT = SALES_SEPERATED_PAYMENT;
		String SALES_CANCEL_COLLECTIVE_CHECKS = SALES_COLLECTIVE_CHECKS;
		String IN_DRAWER_MONEY_RECEIVED = "1";
		String IN_DRAWER_LOAN = "2"; // Borç
		String FROM_DRAWER_MONEY_PAID = "1";
		String FROM_DRAWER_BOTTLE_RETURN = "2";
		String CASHING_CHECK_CASHING_CHECK = "1"; 
		String TRAINING_SALES_SALES_TOTAL = "1";
		String BUSINESS_MONEY_DECLARATION = "1";
		String BUSINESS_MONEY_CHANGE = "2";
		String BUSINESS_ISSUING_INVOICE = "3";
		String BUSINESS_RYOUSYUSYO  = "4";
		String BUSINESS_STAMP_RYOUSUU = "5";
		String BUSINESS_CURRENCY_EXCHANGE = "6";
	}

	// Widths follow the CHAR notes in the Fields docs; for example REGMODE, REGTYPE and REGFUNC
	// are each registered with width 1.
	@Override
	protected void defineFields() {
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false));
		addField(new CharacterField(Fields.CONSECNUMBER, 6, false));
		addField(new CharacterField(Fields.INVOICENUMBER, 6, false));
		addField(new CharacterField(Fields.INVOICEDATE, 8, false));
		addField(new CharacterField(Fields.INVOICETIME, 6, false));
		addField(new CharacterField(Fields.OPENCLKCODE, 10, false));
		addField(new CharacterField(Fields.CLKCODE, 10, false));
		addField(new CharacterField(Fields.CLKNAME, 24, false));
		addField(new CharacterField(Fields.REGMODE, 1, false));
		addField(new CharacterField(Fields.REGTYPE, 1, false));
		addField(new CharacterField(Fields.REGFUNC, 1, false));
		// SALESTTLQTY and PROFITAMT are the only numeric columns here built with a second size
		// argument (10, 4 and 14, 4); the others pass a single width, such as 13 for SALESTTLAMT.
		addField(new NumberField(Fields.SALESTTLQTY, 10, 4, false, 0L));
		addField(new NumberField(Fields.SALESTTLAMT, 13, false, 0L));
		// There are ten TAX, ten TA and ten EX slots, each a 10-wide number, and like every
		// numeric column in this table each ends with 0L.
		addField(new NumberField(Fields.TAX1, 10, false, 0L));
		addField(new NumberField(Fields.TAX2, 10, false, 0L));
		addField(new NumberField(Fields.TAX3, 10, false, 0L));
		addField(new NumberField(Fields.TAX4, 10, false, 0L));
		addField(new NumberField(Fields.TAX5, 10, false, 0L));
		addField(new NumberField(Fields.TAX6, 10, false, 0L));
		addField(new NumberField(Fields.TAX7, 10, false, 0L));
		addField(new NumberField(Fields.TAX8, 10, false, 0L));
		addField(new NumberField(Fields.TAX9, 10, false, 0L));
		addField(new NumberField(Fields.TAX10, 10, false, 0L));
		addField(new NumberField(Fields.TA1, 10, false, 0L));
		addField(new NumberField(Fields.TA2, 10, false, 0L));
		addField(new NumberField(Fields.TA3, 10, false, 0L));
		addField(new NumberField(Fields.TA4, 10, false, 0L));
		addField(new NumberField(Fields.TA5, 10, false, 0L));
		addField(new NumberField(Fields.TA6, 10, false, 0L));
		addField(new NumberField(Fields.TA7, 10, false, 0L));
		addField(new NumberField(Fields.TA8, 10, false, 0L));
		addField(new NumberField(Fields.TA9, 10, false, 0L));
		addField(new NumberField(Fields.TA10, 10, false, 0L));
		addField(new NumberField(Fields.EX1, 10, false, 0L));
		addField(new NumberField(Fields.EX2, 10, false, 0L));
		addField(new NumberField(Fields.EX3, 10, false, 0L));
		addField(new NumberField(Fields.EX4, 10, false, 0L));
		addField(new NumberField(Fields.EX5, 10, false, 0L));
		addField(new NumberField(Fields.EX6, 10, false, 0L));
		addField(new NumberField(Fields.EX7, 10, false, 0L));
		addField(new NumberField(Fields.EX8, 10, false, 0L));
		addField(new NumberField(Fields.EX9, 10, false, 0L));
		addField(new NumberField(Fields.EX10, 10, false, 0L));
		addField(new NumberField(Fields.NONTAX, 10, false, 0L));
		addField(new NumberField(Fields.PROFITAMT, 14, 4, false, 0L));
		addField(new NumberField(Fields.COVER, 5, false, 0L));
		// The customer group and customer columns are the first to pass true as the last argument,
		// as do the check, table-number and REMARKS columns below; every other character column
		// passes false.
		addField(new CharacterField(Fields.CUSTGPCODE, 2, true));
		addField(new CharacterField(Fields.CUSTGPNAME, 24, true));
		addField(new CharacterField(Fields.CUSTCODE, 20, true));
		addField(new CharacterField(Fields.CUSTNAME, 40, true));
		addField(new NumberField(Fields.POINTTARGET, 10, false, 0L));
		addField(new NumberField(Fields.POINTPREVIOUS, 10, false, 0L));
		addField(new NumberField(Fields.POINTGOT, 10, false, 0L));
		addField(new NumberField(Fields.POINTUSED, 10, false, 0L));
		addField(new CharacterField(Fields.OPENCHKDATE, 8, true));
		addField(new CharacterField(Fields.OPENCHKTIME, 6, true));
		addField(new CharacterField(Fields.NBCHKDATE, 8, true));
		addField(new CharacterField(Fields.NBCHKTIME, 6, true));
		addField(new CharacterField(Fields.NBCHKNUMBER, 6, true));
		addField(new CharacterField(Fields.TABLENUMBER, 12, true));
		// The related-invoice date, time and number keep the same 8, 6 and 6 widths as
		// INVOICEDATE, INVOICETIME and INVOICENUMBER.
		addField(new CharacterField(Fields.RELINVOICEDATE, 8, false));
		addField(new CharacterField(Fields.RELINVOICETIME, 6, false));
		addField(new CharacterField(Fields.RELINVOICENUMBER, 6, false));
		addField(new CharacterField(Fields.ZCOUNTER, 6, false));
		// CREATEDATETIME is also in the @TableInfo primaryKey, so renaming it means changing both
		// places.
		addField(new CharacterField(Fields.REMARKS, 128, true));
		// Both timestamps are DateTimeFields with no width argument; getUpdateDateTime reads the
		// second one.
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));
	}
	
}
