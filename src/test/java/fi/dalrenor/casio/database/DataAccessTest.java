package fi.dalrenor.casio.database;

import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.sales.transactions.ArchievedSale;
import fi.dalrenor.casio.model.summary.SalesTotalConsolidation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Register;
import standin.RegisterApplication;

import static org.junit.Assert.*;

/**
 * Archived and summary data are read straight from the register's database files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class DataAccessTest {

	@Test
	@SuppressWarnings("unchecked")
	public void readsArchivedSalesAndFindsTheNewestBizDate() throws Exception {
		Register register = new Register(RuntimeEnvironment.getApplication());
		String first = register.getBizDate();
		register.sell("000001", "Tea", 200, false);
		register.closeDay();
		String second = register.getBizDate();
		register.sell("000001", "Tea", 200, false);
		register.sell("000002", "Bun", 300, true);
		register.closeDay();

		List<ArchievedSale> sales = DataAccess.instance.typedQuery(ArchievedSale.class);
		assertEquals(3, sales.size());
		// The second closed day has Z counter 000002, as the findLatestBizDate checks below
		// confirm, so only that day's two sales match.
		List<ArchievedSale> secondDay = DataAccess.instance.typedQuery(ArchievedSale.class,
				DataAccess.buildSelection("ZCOUNTER", "BIZDATE"), new String[]{"000002", second});
		assertEquals(2, secondDay.size());

		// Creating a generic array needs an unchecked conversion, hence the annotation on the
		// test.
		Class<? extends Table>[] summary = new Class[]{SalesTotalConsolidation.class};
		assertEquals(first, DataAccess.instance.findLatestBizDate("000001", "01", summary));
		assertEquals(second, DataAccess.instance.findLatestBizDate("000002", "01", summary));
		// No day was closed under Z counter 000003, so there is no business date to find.
		assertNull(DataAccess.instance.findLatestBizDate("000003", "01", summary));
	}
}
