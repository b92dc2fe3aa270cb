/*
 * Checks the register table model through real table classes. It covers JSON output in UTC and
 * parsing back to local time, and ContentValues and cursor reading. It also covers field
 * validation, number parsing, primary-key selections, ids and content URIs. Each test runs with
 * the default time zone set to Europe/Helsinki, so the UTC shifts are fixed, and the saved zone is
 * put back afterwards.
 */
package fi.dalrenor.casio.model;

import android.content.ContentValues;
import android.database.MatrixCursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.model.fields.BinaryField;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.item.Item;
import fi.dalrenor.casio.model.sales.settings.ItemSetting;
import fi.dalrenor.casio.model.sales.transactions.DailySale;
import fi.dalrenor.casio.model.settings.ImageLayoutSettings;
import fi.dalrenor.casio.model.summary.AnalysisConsolidation;
import fi.dalrenor.casio.model.system.StartApp;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/**
 * The register data model's rules, through a real table class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TableTest {

	private TimeZone savedZone;

	@Before
	public void setUp() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	/**
	 * A V470 item whose dates fall in winter and summer, so both UTC offsets are exercised.
	 */
	private Item item() {
		Item item = new Item(Version.VERSION.V470);
		item.setFieldValue("ITEMCODE", "000042");
		item.setFieldValue("ITEMNAME", "Coffee");
		item.setFieldValue("UNITPRICE", 250L);
		item.setFieldValue("UNITQTY", 1.5f);
		item.setFieldValue("CREATEDATETIME", "20240115120000");
		item.setFieldValue("UPDATEDATETIME", "20240715120000");
		return item;
	}

	@Test
	public void jsonGoesOutInUtcAndComesBackInLocalTime() throws Exception {
		JSONObject json = item().getJson(true);
		// Helsinki is UTC+2 in winter and UTC+3 in summer
		assertEquals("20240115100000", json.getString("CREATEDATETIME"));
		// July 12:00 local, three hours ahead of UTC, gives 09:00; the January date shifts by two
		// hours to 10:00.
		assertEquals("20240715090000", json.getString("UPDATEDATETIME"));
		assertEquals("000042", json.getString("ITEMCODE"));
		assertEquals(250L, json.getLong("UNITPRICE"));
		// A field that was never set is written as JSON null rather than left out.
		assertTrue(json.isNull("ITEMNAME2"));

		Item parsed = new Item(Version.VERSION.V470);
		// Parsing with true converts the UTC times back, so the original local values return.
		parsed.parse(true, json);
		assertEquals("20240115120000", parsed.getField("CREATEDATETIME").getValue());
		assertEquals("20240715120000", parsed.getField("UPDATEDATETIME").getValue());
		assertEquals("Coffee", parsed.getField("ITEMNAME").getValue());
		// The float quantity survives the round trip unchanged.
		assertEquals(1.5f, parsed.getField("UNITQTY").getValue());
		// a JSON null brings back the field's default
		assertEquals("000001", parsed.getField("ITEMDEPTCODE").getValue());

		// without UTC conversion the dates are taken as they are
		JSONObject local = item().getJson(false);
		assertEquals("20240115120000", local.getString("CREATEDATETIME"));
	}

	@Test(expected = CasioException.class)
	public void unknownJsonFieldIsRefused() throws Exception {
		JSONObject json = new JSONObject();
		json.put("ITEMCODE", "1");
		json.put("NOSUCHFIELD", "x");
		// NOSUCHFIELD is not a column of Item, so parsing must throw CasioException.
		new Item(Version.VERSION.V470).parse(true, json);
	}

	@Test
	public void contentValuesKeepTypesAndNulls() {
		ContentValues values = item().getContentValues();
		assertEquals("000042", values.getAsString("ITEMCODE"));
		assertEquals(Long.valueOf(250L), values.getAsLong("UNITPRICE"));
		assertEquals(Float.valueOf(1.5f), values.getAsFloat("UNITQTY"));
		// An unset field is still present as a key, holding null.
		assertTrue(values.containsKey("ITEMNAME2"));
		assertNull(values.get("ITEMNAME2"));
	}

	@Test
	public void cursorIntegersKeepTheirWholeValue() throws Exception {
		MatrixCursor cursor = new MatrixCursor(new String[]{"ITEMCODE", "UNITPRICE"});
		// 5000000000 is above the int maximum 2147483647, so the value only matches if the column
		// is read as a long.
		cursor.addRow(new Object[]{"000042", 5000000000L});
		cursor.moveToFirst();
		assertEquals(5000000000L, new Item(Version.VERSION.V470, cursor).getField("UNITPRICE").getValue());
	}

	@Test
	public void itemSettingColumnsAreTheRegistersInAnyLocale() {
		Locale saved = Locale.getDefault();
		// Arabic is set as the default locale to show that field lookups by column name don't
		// depend on it.
		Locale.setDefault(new Locale("ar"));
		try {
			ItemSetting setting = new ItemSetting(Version.VERSION.V470);
			assertNotNull(setting.getField("SELECTIVEITEM1"));
			assertNotNull(setting.getField("ORDER5"));
			// a new setting's default property fits its column
			assertTrue(setting.getField("PROPERTY").isValid());
		} finally {
			// Restored in finally so a failed assertion doesn't leave the locale changed for later
			// tests.
			Locale.setDefault(saved);
		}
	}

	@Test
	public void numberStringsAreReadByTheirForm() {
		Item item = item();
		// A whole-number string becomes a Long, a string with a decimal point a Float, and an
		// empty string null.
		item.setFieldValue("UNITPRICE", "12");
		assertEquals(12L, item.getField("UNITPRICE").getValue());
		item.setFieldValue("UNITPRICE", "12.5");
		assertEquals(12.5f, item.getField("UNITPRICE").getValue());
		item.setFieldValue("UNITPRICE", "");
		assertNull(item.getField("UNITPRICE").getValue());
		// null resets to the default
		item.setFieldValue("UNITPRICE", null);
		assertEquals(0L, item.getField("UNITPRICE").getValue());
	}

	@Test
	public void selectionsAndIdsFollowThePrimaryKey() {
		DailySale sale = new DailySale(Version.VERSION.V470);
		sale.setFieldValue("TERMINALNUMBER", "01");
		sale.setFieldValue("CONSECNUMBER", "000123");
		sale.setFieldValue("CREATEDATETIME", "20240115120000");

		// The selection lists the primary key columns in order, each bound to a placeholder.
		assertEquals("TERMINALNUMBER=? AND CONSECNUMBER=? AND CREATEDATETIME=?", sale.getSelection());
		assertEquals(sale.getSelection(), Table.getSelection(DailySale.class));
		assertArrayEquals(new String[]{"01", "000123", "20240115120000"}, sale.buildSelectionArgs());
		// The id joins the key values with hyphens, in the same order as the selection arguments.
		assertEquals("01-000123-20240115120000", sale.getId());
		assertEquals("content://jp.co.casio.caios.framework.database/SALESWORK/CST004",
				Table.getUri(DailySale.class).toString());

		Item item = item();
		item.setFieldValue("UNITPRICE", 7L);
		// Item's key is its code alone, so changing the price leaves the id as 000042.
		assertEquals("000042", item.getId());
		assertEquals("ITEMCODE=?", item.getSelection());
	}

	@Test
	public void fieldTypesValidateTheirValues() {
		// Name, length 3, and whether the field may be empty: unset it is invalid, three
		// characters pass, four are too long.
		CharacterField required = new CharacterField("A", 3, false);
		assertFalse(required.isValid());
		required.setValue("abc");
		assertTrue(required.isValid());
		required.setValue("abcd");
		assertFalse(required.isValid());

		CharacterField optional = new CharacterField("B", 3, true);
		// Allowed to be empty, so unset it is valid.
		assertTrue(optional.isValid());

		BinaryField binary = new BinaryField("D", 2, false);
		// No bytes set makes this binary field invalid; one byte within length 2 passes.
		assertFalse(binary.isValid());
		binary.setValue(new byte[]{1});
		assertTrue(binary.isValid());

		// start app codes come from their ranges
		StartApp app = new StartApp(Version.VERSION.V470);
		app.setFieldValue("STARTAPPCODE", "300001");
		assertTrue(app.getField("STARTAPPCODE").isValid());
		// 200000 lies outside the accepted code ranges while 300001 lies inside.
		app.setFieldValue("STARTAPPCODE", "200000");
		assertFalse(app.getField("STARTAPPCODE").isValid());
		// each column of a key is required
		assertFalse(new AnalysisConsolidation(Version.VERSION.V470).getField("GROUPCODE").isValid());
	}

	@Test
	public void invalidTableNamesTheField() {
		ImageLayoutSettings image = new ImageLayoutSettings(Version.VERSION.V470);
		image.setFieldValue("CODE", "300001");
		image.setFieldValue("CONTROLTYPE", "TaskButton");
		// An empty file name still lets the table pass, as the first isValid shows.
		image.setFieldValue("FILENAME", "");
		image.setFieldValue("CREATEDATETIME", "20240115120000");
		image.setFieldValue("UPDATEDATETIME", "20240115120000");
		image.setFieldValue("THEME", "Standard");
		try {
			assertTrue(image.isValid());
			// The new theme has 32 characters, over sixteen; isValid throws instead of returning
			// false.
			image.setFieldValue("THEME", "a theme name longer than sixteen");
			image.isValid();
			// fail throws an AssertionError, which the CasioException catch below does not take,
			// so the test then fails.
			fail("an over-long value must be refused");
		} catch (CasioException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("name: THEME"));
		}
	}
}
