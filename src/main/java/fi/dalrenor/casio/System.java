package fi.dalrenor.casio;

import android.os.Environment;

import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.meta.Journal;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Helper class for file system querying.
 */
public class System {

	private static final String CASIO_PATH = "/jp.co.casio.caios.framework.database/databases/";
	private static final String EJ_PATH = "/ej/";

	private static final String BACKUPS_PATH = "/CASIO/Backupall";

	private static final String SALESREGEX = "SALES_\\d{6}\\.DB";
	private static final String BACKUPREGEX = "\\d{8}_\\d{6}_V\\d{3}\\.ZIP";

	public static final String CASIO_TIMESTAMP = "yyyyMMddHHmmss";

	/**
	 * Roots are tried in this order and the first match wins; the external storage path is read
	 * once, when the class loads.
	 */
	public final static String[] ROOTS = {
		Environment.getExternalStorageDirectory().getPath(),
		"/storage/sdcard0",
		"/storage/sdcard1",
		"/mnt/sdcard",
		"/storage/sdcard2",
		"/mnt/external1",
		"/mnt/external2",
		"/mnt/usb1_storage",
		"/mnt/usb2_storage"
	};

	public static String findJournal(final String bizDate) {
		// An eight-digit bizDate "yyyyMMdd" becomes the name log_yyyyMMdd.txt, looked up under
		// /ej/ of each root.
		return findFilePath(EJ_PATH, String.format("log_%1$s.txt", bizDate));
	}

	public static File findJournalFile(final String bizDate) {
		return findFile(EJ_PATH, String.format("log_%1$s.txt", bizDate));
	}

	/**
	 * With fromJournal set, every journal from that one onward is listed; with null, only the
	 * newest one is.
	 */
	public static List<Journal> listJournals(final String terminal, final String fromJournal, final Date lastReportTimestamp) {
		List<Journal> journals = new ArrayList<Journal>();
		List<String> paths = findMatchingFiles(EJ_PATH, "log_\\d{8}\\.txt");

		if (fromJournal != null) {
			listNewJournals(terminal, fromJournal, lastReportTimestamp, journals, paths);
		} else {
			findLatestJournal(terminal, lastReportTimestamp, journals, paths);
		}

		return journals;
	}

	public static List<Journal> listJournals(final String terminal, final Date start, final Date end) {
		List<Journal> journals = new ArrayList<Journal>();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(end);
		// Moving the end forward one day makes the end date inclusive: a start equal to the end
		// still checks one day.
		endCalendar.add(Calendar.DAY_OF_YEAR, 1);

		Calendar current = Calendar.getInstance();
		current.setTime(start);
		while (current.before(endCalendar)) {
			File journalFile = findJournalFile(sdf.format(current.getTime()));
			// Days with no readable journal file are skipped, so the result can be empty.
			if (journalFile != null && journalFile.exists() && journalFile.canRead()) {
				String bizDate = Journal.extractBizDate(journalFile);
				journals.add(new Journal(terminal, bizDate));
			}
			current.add(Calendar.DAY_OF_YEAR, 1);
		}

		return journals;
	}

	/**
	 * Lists journals to be uploaded and adds them to the result list.
	 *  1. Add the journal of {@code fromJournal} if its backup file exists
	 *  2. Add journals not older than the last known journal
	 */
	private static void listNewJournals(final String terminal, final String fromJournal, final Date lastReportTimestamp, final List<Journal> journals, final List<String> paths) {
		// Backup files
		File backupFile = new File(fromJournal + ".bak");
		Log.d("System.listJournals()", "Checking for backup: %1$s", backupFile.getAbsolutePath());
		if (backupFile.exists()) {
			Log.d("System.listJournals()", "Backup found");
			journals.add(new Journal(terminal, Journal.extractBizDate(new File(fromJournal))));
		}

		// Regular files
		String bizDate = Journal.extractBizDate(new File(fromJournal));
		String latestJournal = findJournal(bizDate);
		// When it is under no root any more, its stored path stands in; a missing file lists every
		// journal not older than the last report.
		File lastKnown = new File(latestJournal != null ? latestJournal : fromJournal);

		for (String path : paths) {
			File journal = new File(path);
			// lastReportTimestamp must be non-null; files modified before it are never listed.
			if (journal.lastModified() < lastReportTimestamp.getTime()) {
				Log.d("System.listJournals()", "Too old, skipping " + path);
				continue;
			}
			// Uses >=, so the last known journal itself is listed again along with anything newer.
			if (journal.lastModified() >= lastKnown.lastModified()) {
				journals.add(new Journal(terminal, Journal.extractBizDate(journal)));
			}
		}
	}

	/**
	 * Finds the latest journal file among the given paths. Journals with {@code lastModified} earlier than lastReportTimestamp are skipped.
	 * @param terminal used as {@code terminalnumber} in a journal.
	 * @param journals the latest journal is added to this list.
	 * @param paths paths to appropriately filtered journal files.
	 */
	private static void findLatestJournal(final String terminal, final Date lastReportTimestamp, final List<Journal> journals, final List<String> paths) {
		File latest = null;
		for (String path : paths) {
			File current = new File(path);
			if (current.lastModified() < lastReportTimestamp.getTime()) {
				Log.d("System.listJournals()", "Too old, skipping " + path);
				continue;
			}
			// On equal modification times the later path in list order wins.
			if (latest == null || current.lastModified() >= latest.lastModified()) {
				latest = current;
			}
		}
		if (latest != null) {
			journals.add(new Journal(terminal, Journal.extractBizDate(latest)));
		}
	}

	/**
	 * Returns null when no journal exists; strict > keeps the first file of any tie.
	 */
	public static String findLatestJournal() {
		String latest = null;
		long latestModified = 0L;
		List<String> paths = findMatchingFiles(EJ_PATH, "log_\\d{8}\\.txt");
		for (String path : paths) {
			File current = new File(path);
			if (current.lastModified() > latestModified) {
				latestModified = current.lastModified();
				latest = current.getAbsolutePath();
			}
		}
		return latest;
	}

	/**
	 * Returns null for any database other than SUMMARY or ARCHIVE, but an empty list when
	 * SUMMARY.db is missing.
	 */
	public static List<String> findDatabase(final TableInfo tableInfo) {
		List<String> pathList = null;
		if (tableInfo.database().equals("SUMMARY")) {
			pathList = new ArrayList<String>();
			String summaryPath = findFilePath(CASIO_PATH, "SUMMARY.db");
			if (summaryPath != null) {
				pathList.add(summaryPath);
			}
		} else if (tableInfo.database().equals("ARCHIVE")) {
			pathList = findMatchingFiles(CASIO_PATH, SALESREGEX);
		}
		return pathList;
	}

	public static File findBackupDirectory() {
		// Returns the first root that holds the backup directory, or null.
		for (String root : ROOTS) {
			File directory = new File(root, BACKUPS_PATH);
			if (directory.exists() && directory.isDirectory()) {
				return directory;
			}
		}
		return null;
	}

	public List<String> findAllBackups() {
		return findMatchingFiles(BACKUPS_PATH, BACKUPREGEX);
	}

	public static String findLatestBackup() {
		File latest = null;
		List<String> backups = findMatchingFiles(BACKUPS_PATH, BACKUPREGEX);
		for (String backup : backups) {
			File current = new File(backup);
			if (latest == null || latest.lastModified() < current.lastModified()) {
				latest = current;
			}
		}
		return latest != null ? latest.getAbsolutePath() : null;
	}

	public static boolean backupExists(final String backup) {
		// The name is used as a regex, so characters like '.' match any character rather than
		// themselves.
		int count = findMatchingFiles(BACKUPS_PATH, backup).size();
		return count > 0;
	}

	/**
	 * Finds files with names matching a given pattern within a given directory.
	 * @param path name of the directory to be searched under each of {@link #ROOTS}.
	 * @param regex used to filter file names.
	 * @return collection of paths to files. Can be empty collection in case of no match.
	 */
	public static List<String> findMatchingFiles( final String path, final String regex) {
		// The search stops at the first root that has any match, so files under later roots are
		// never merged in.
		List<String> paths = new ArrayList<String>();
		for (String root : ROOTS) {
			File dir = new File(root, path);
			if (!dir.exists() || !dir.isDirectory()) {
				continue;
			}
		    // Pattern.matches needs the whole file name to match, not just a part of it.
		    String[] sFileList = dir.list(new FilenameFilter() {
		        @Override
		        public boolean accept(final File dir, final String filename) {
		            return Pattern.matches(regex, filename);
		        }
		    });
		    // File.list returns null when the directory cannot be read.
		    if (sFileList == null) {
		    	// Other mountpoints, try next...
		    	continue;
		    }
		    for (String filename : sFileList) {
		    	File file = new File(dir, filename);
		    	paths.add(file.getAbsolutePath());
		    }
		    if (paths.size() > 0) {
		    	return paths;
		    }
		}
		return paths;
	}

	/**
	 * Finds a file named {@code filename}.
	 * @param path name of the directory to be searched under each of {@link #ROOTS}.
	 * @param filename name of the file.
	 * @return path to file, {@code null} otherwise.
	 */
	public static String findFilePath(final String path, final String filename) {
		for (String root : ROOTS) {
			// path must start with "/" because it is joined to the root by plain concatenation.
			File file = new File(root + path, filename);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	public static File findFile(final String path, final String filename) {
		boolean found = false;
		File file = null;
		for (String root : ROOTS) {
			file = new File(root + path, filename);
			if (file.exists()) {
				found = true;
				break;
			}
		}
		// Returns null rather than the last candidate when no root has the file.
		return found ? file : null;
	}

	/**
	 * @param orig
	 * @return epoch start ({@code 19700101000000}) on ParseException.
	 */
	public static String convertToUTC(final String orig) {
		return convertTimezone(orig, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
	}

	public static String convertFromUTC(final String orig) {
		return convertTimezone(orig, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
	}

	public static String convertTimezone(final String orig, final TimeZone from, final TimeZone to) {
		// Returned on a parse failure, so callers cannot tell a bad input from a real epoch-start
		// value.
		String result = "19700101000000";
		try {
			// A new formatter on each call, as SimpleDateFormat keeps mutable state.
			SimpleDateFormat df = new SimpleDateFormat(CASIO_TIMESTAMP, Locale.getDefault());

			// The text is read as an instant in the source zone and written in the target zone:
			// 12:00 local at UTC+2 becomes 10:00 in UTC.
			df.setTimeZone(from);
			Date dateFrom = df.parse(orig);

			df.setTimeZone(to);
			return df.format(dateFrom);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

}
