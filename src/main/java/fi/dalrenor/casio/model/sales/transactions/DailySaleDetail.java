/*
 * Describes one line of a sale in table CST005 of SALESWORK. Its key is the sale header's
 * terminal, consecutive number and creation time plus a three-character LINENUMBER. defineFields
 * registers each column with its type, width and a boolean flag, and the cursor constructor fills
 * the row through the inherited parse. There are no typed getters, so callers read columns by the
 * Fields names. ArchivedSaleDetail reuses this layout for the archive table.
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
 * Satış detay bilgileri veritabanı tablosu
 */
@TableInfo(tablename = "CST005", database = "SALESWORK", primaryKey = { "TERMINALNUMBER", "CONSECNUMBER", "LINENUMBER", "CREATEDATETIME" } )
public class DailySaleDetail extends Table {

	public DailySaleDetail(Version.VERSION version) {
		super(version);
	}

	// Parses the cursor's current row immediately after super(version); a CasioException from
	// parse propagates to the caller and no object is returned.
	public DailySaleDetail(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}

	// Column names for addField and getField; as in DailySale.Fields, REMARKS, CREATEDATETIME and
	// UPDATEDATETIME come from Field.CommonFields.
	public interface Fields extends Field.CommonFields {
		
		String TERMINALNUMBER = "TERMINALNUMBER";
		String BIZDATE = "BIZDATE";
		String CONSECNUMBER = "CONSECNUMBER";
		String LINENUMBER = "LINENUMBER";
		String CLKCODE = "CLKCODE";
		String CLKNAME = "CLKNAME";
		/**
		 * <pre>
		 * ‘CHAR (1) NOT NULL’
		 * Satırın kayıt biçimi 
		 * 
		 * ”1” Kayıt, “2” İptal, “3” Düzeltme 
		 * </pre>
		 */
		String DTLMODE = "DTLMODE";
		/**
		 * <pre>
		 * ‘CHAR (1) NOT NULL’ 
		 * Satırın kayıt tipi 
		 * 
		 * ”1” Satış, “2” Para içeri alım, “3” Para dışarı alım, 
		 * “4” Çek işleme, “5” İşletme, “8" Eğitim, “9” Satış iptal 
		 * </pre>
		 */
		String DTLTYPE = "DTLTYPE";
		/**
		 *<pre>
		 * ‘CHAR (2) NOT NULL’ 
		 * Kayıt fonksiyonu 
		 * 
		 * İlgili fonksiyon için kayıt tipine bakın 
		 * </pre>
		 */
		String DTLFUNC = "DTLFUNC";
		String ITEMCODE = "ITEMCODE";
		String ITEMNAME = "ITEMNAME";
		String FUNCKEYCODE = "FUNCKEYCODE";
		String FUNCKEYNAME = "FUNCKEYNAME";
		String FUNCTIONCODE = "FUNCTIONCODE";
		String FUNCTIONNAME = "FUNCTIONNAME";
		/**
		 * <pre>
		 * ‘CHAR (16)’
		 * Tarama kodu 1 
		 * 
		 * Ürün kod tanımlar menüsünde
		 * kayıtlı olan 1. tarama kodu 
		 * </pre>
		 */
		String SCANCODE1 = "SCANCODE1";
		/**
		 * <pre>
		 * ‘CHAR (16)’
		 * Tarama kodu 2 
		 * 
		 * Ürün kod tanımlar menüsünde
		 * kayıtlı olan 2. tarama kodu 
		 * </pre>
		 */
		String SCANCODE2 = "SCANCODE2";
		String ITEMRELCODE = "ITEMRELCODE";
		String ITEMGRPCODE = "ITEMGRPCODE";
		String ITEMGRPNAME = "ITEMGRPNAME";
		String ITEMDEPTCODE = "ITEMDEPTCODE";
		String ITEMDEPTNAME = "ITEMDEPTNAME";
		String ITEMTYPE = "ITEMTYPE";
		String ITEMCLASSCODE = "ITEMCLASSCODE";
		String SELECTIVEITEM1 = "SELECTIVEITEM1";
		String SELECTIVEITEM2 = "SELECTIVEITEM2";
		String SELECTIVEITEM3 = "SELECTIVEITEM3";
		String SELECTIVEITEM10 = "SELECTIVEITEM10";
		String SELECTIVEITEM4 = "SELECTIVEITEM4";
		String SELECTIVEITEM5 = "SELECTIVEITEM5";
		String SELECTIVEITEM6 = "SELECTIVEITEM6";
		String SELECTIVEITEM7 = "SELECTIVEITEM7";
		String SELECTIVEITEM8 = "SELECTIVEITEM8";
		String SELECTIVEITEM9 = "SELECTIVEITEM9";
		String UNITQTY = "UNITQTY";
		String UNITPRICELINK = "UNITPRICELINK";
		String WEIGHT = "WEIGHT";
		String QTY = "QTY";
		String UNITPRICE = "UNITPRICE";
		String AMT = "AMT";
		String TAXCODE1 = "TAXCODE1";
		String TAXCODE2 = "TAXCODE2";
		String TAXCODE3 = "TAXCODE3";
		String TAXCODE4 = "TAXCODE4";
		String TAXCODE5 = "TAXCODE5";
		String PROFITAMT = "PROFITAMT";
		String MAXCASHCOUNT = "MAXCASHCOUNT";
		String CRECOMPCODE = "CRECOMPCODE";
		String LINKLINENUMBER = "LINKLINENUMBER";
		String ITEMORDERDATE = "ITEMORDERDATE";
		String ITEMORDERTIME = "ITEMORDERTIME";
		String NBCHKLINE = "NBCHKLINE";
		String RELINVOICELINE = "RELINVOICELINE";
		String ZCOUNTER = "ZCOUNTER";
		String ITEMCLASSCODEM = "ITEMCLASSCODEM";
	}
	
	// Widths follow the CHAR notes in the Fields docs: DTLMODE and DTLTYPE are 1, and DTLFUNC is
	// 2, one wider than the header's REGFUNC. Columns documented NOT NULL are created with false,
	// and those documented without it, such as SCANCODE1 and SCANCODE2, are created with true.
	@Override
	protected void defineFields() {
		addField(new CharacterField(Fields.TERMINALNUMBER, 8, false));
		addField(new CharacterField(Fields.BIZDATE, 8, false));
		addField(new CharacterField(Fields.CONSECNUMBER, 6, false));
		// LINENUMBER is the one primary-key column this table has beyond the header's key, and it
		// is three characters wide.
		addField(new CharacterField(Fields.LINENUMBER, 3, false));
		addField(new CharacterField(Fields.CLKCODE, 10, false));
		addField(new CharacterField(Fields.CLKNAME, 24, false));
		addField(new CharacterField(Fields.DTLMODE, 1, false));
		addField(new CharacterField(Fields.DTLTYPE, 1, false));
		addField(new CharacterField(Fields.DTLFUNC, 2, false));
		// From the item columns onward, every character column passes true, while the key, clerk
		// and DTL columns above pass false.
		addField(new CharacterField(Fields.ITEMCODE, 16, true));
		addField(new CharacterField(Fields.ITEMNAME, 24, true));
		addField(new CharacterField(Fields.FUNCKEYCODE, 6, true));
		addField(new CharacterField(Fields.FUNCKEYNAME, 24, true));
		addField(new CharacterField(Fields.FUNCTIONCODE, 6, true));
		addField(new CharacterField(Fields.FUNCTIONNAME, 24, true));
		addField(new CharacterField(Fields.SCANCODE1, 16, true));
		addField(new CharacterField(Fields.SCANCODE2, 16, true));
		addField(new CharacterField(Fields.ITEMRELCODE, 13, true));
		addField(new CharacterField(Fields.ITEMGRPCODE, 6, true));
		addField(new CharacterField(Fields.ITEMGRPNAME, 24, true));
		addField(new CharacterField(Fields.ITEMDEPTCODE, 6, true));
		addField(new CharacterField(Fields.ITEMDEPTNAME, 24, true));
		addField(new CharacterField(Fields.ITEMTYPE, 1, true));
		addField(new CharacterField(Fields.ITEMCLASSCODE, 6, true));
		addField(new CharacterField(Fields.SELECTIVEITEM1, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM2, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM3, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM3, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM4, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM5, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM6, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM7, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM8, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM9, 1, true));
		addField(new CharacterField(Fields.SELECTIVEITEM10, 1, true));
		// UNITQTY, WEIGHT and QTY use the two-size NumberField form (10, 4), as PROFITAMT does
		// with (14, 4). UNITPRICE, AMT and MAXCASHCOUNT each take one width (13, 13 and 3), and
		// every numeric column ends with 0L.
		addField(new NumberField(Fields.UNITQTY, 10, 4, false, 0L));
		addField(new CharacterField(Fields.UNITPRICELINK, 2, true));
		addField(new NumberField(Fields.WEIGHT, 10, 4, false, 0L));
		addField(new NumberField(Fields.QTY, 10, 4, false, 0L));
		addField(new NumberField(Fields.UNITPRICE, 13, false, 0L));
		addField(new NumberField(Fields.AMT, 13, false, 0L));
		// Five tax code slots, each registered as a two-character text column rather than as a
		// number.
		addField(new CharacterField(Fields.TAXCODE1, 2, true));
		addField(new CharacterField(Fields.TAXCODE2, 2, true));
		addField(new CharacterField(Fields.TAXCODE3, 2, true));
		addField(new CharacterField(Fields.TAXCODE4, 2, true));
		addField(new CharacterField(Fields.TAXCODE5, 2, true));
		addField(new NumberField(Fields.PROFITAMT, 14, 4, false, 0L));
		addField(new NumberField(Fields.MAXCASHCOUNT, 3, false, 0L));
		addField(new CharacterField(Fields.CRECOMPCODE, 10, true));
		addField(new CharacterField(Fields.LINKLINENUMBER, 3, true));
		addField(new CharacterField(Fields.ITEMORDERDATE, 8, true));
		addField(new CharacterField(Fields.ITEMORDERTIME, 6, true));
		addField(new CharacterField(Fields.NBCHKLINE, 3, true));
		addField(new CharacterField(Fields.RELINVOICELINE, 3, true));
		// ZCOUNTER has the same six-character width as in the header, but it is created here with
		// true where DailySale passes false.
		addField(new CharacterField(Fields.ZCOUNTER, 6, true));
		addField(new CharacterField(Fields.REMARKS, 128, true));
		addField(new DateTimeField(Fields.CREATEDATETIME));
		addField(new DateTimeField(Fields.UPDATEDATETIME));
		// ITEMCLASSCODEM is the only column registered after the two timestamps; it has the same
		// six-character width as ITEMCLASSCODE.
		addField(new CharacterField(Fields.ITEMCLASSCODEM, 6, true));
	}
}
