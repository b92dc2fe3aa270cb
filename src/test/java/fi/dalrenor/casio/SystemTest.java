package fi.dalrenor.casio;

import fi.dalrenor.casio.model.meta.Journal;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/**
 * File lookups under the register's roots and time-zone conversion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemTest {

	private final File root = new File(System.ROOTS[0]);
	private final File ej = new File(root, "ej");
	private final File backups = new File(root, "CASIO/Backupall");

	@Before
	public void setUp() throws IOException {
		// files that other tests' registers left under the same root
		tearDown();
	}

	@After
	public void tearDown() throws IOException {
		FileUtils.deleteDirectory(ej);
		FileUtils.deleteDirectory(new File(root, "CASIO"));
	}

	private File lay(File dir, String name, long modified) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, name, "utf-8");
		assertTrue(file.setLastModified(modified));
		return file;
	}

	@Test
	public void anUnreadableTimeConvertsToTheEpochStart() {
		assertEquals("19700101000000", System.convertToUTC("yesterday"));
	}

	@Test
	public void findsJournalsUnderTheRoots() throws Exception {
		long now = java.lang.System.currentTimeMillis();
		File older = lay(ej, "log_20240101.txt", now - 200000);
		File newer = lay(ej, "log_20240102.txt", now - 100000);
		lay(ej, "notes.txt", now);

		assertEquals(older.getAbsolutePath(), System.findJournal("20240101"));
		assertNull(System.findJournal("20240103"));
		assertNull(System.findJournalFile("20240103"));
		assertEquals(newer.getAbsolutePath(), System.findLatestJournal());

		// a date range includes both ends and skips days without a journal
		List<Journal> journals = System.listJournals("01", day("20231231"), day("20240102"));
		assertEquals(2, journals.size());
		assertEquals("20240101", journals.get(0).getBizDate());
		assertEquals("01-20240102", journals.get(1).generateId());

		// without a journal to start from, only the newest not older than the cut-off
		List<Journal> latest = System.listJournals("01", (String) null, new java.util.Date(now - 300000));
		assertEquals(1, latest.size());
		assertEquals("20240102", latest.get(0).getBizDate());
		assertTrue(System.listJournals("01", (String) null, new java.util.Date(now)).isEmpty());

		// from the last uploaded journal, given by its path: it and every newer one
		assertEquals("[20240101, 20240102]",
				bizDates(System.listJournals("01", older.getAbsolutePath(), new java.util.Date(0))));
		// a backup copy of it lists it once more
		lay(ej, "log_20240101.txt.bak", now);
		assertEquals("[20240101, 20240101, 20240102]",
				bizDates(System.listJournals("01", older.getAbsolutePath(), new java.util.Date(0))));
		// the last uploaded journal is gone: each one not older than the last report is listed
		assertTrue(older.delete());
		assertTrue(new File(ej, "log_20240101.txt.bak").delete());
		assertEquals("[20240102]",
				bizDates(System.listJournals("01", older.getAbsolutePath(), new java.util.Date(0))));
	}

	@Test
	public void findsBackupsUnderTheRoots() throws Exception {
		assertNull(System.findLatestBackup());
		long now = java.lang.System.currentTimeMillis();
		lay(backups, "20240101_230000_V470.ZIP", now - 100000);
		File newest = lay(backups, "20240102_230000_V470.ZIP", now);
		lay(backups, "readme.txt", now + 100000);

		assertEquals(newest.getAbsolutePath(), System.findLatestBackup());
		assertEquals(backups.getAbsolutePath(), System.findBackupDirectory().getAbsolutePath());
		assertTrue(System.backupExists("20240101_230000_V470.ZIP"));
		assertFalse(System.backupExists("20240103_230000_V470.ZIP"));
	}

	private static String bizDates(List<Journal> journals) {
		List<String> dates = new java.util.ArrayList<String>();
		for (Journal journal : journals) {
			dates.add(journal.getBizDate());
		}
		java.util.Collections.sort(dates);
		return dates.toString();
	}

	private static java.util.Date day(String bizDate) throws java.text.ParseException {
		return new java.text.SimpleDateFormat("yyyyMMdd").parse(bizDate);
	}
}
