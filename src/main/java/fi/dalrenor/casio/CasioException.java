/*
 * Checked exception for the Casio data layer. Its message can be built from a format pattern plus
 * string arguments. ErrorMessages holds those patterns, and each takes one positional argument
 * except RECEIPT_NOT_FOUND.
 */
package fi.dalrenor.casio;

/**
 * Exception for Casio errors.
 */
public class CasioException extends Exception {

	/**
	 * Constructor.
	 */
	public CasioException() {
		super();
	}

	/**
	 * Constructor.
	 */
	public CasioException(final String message) {
		super(message);
	}

	/**
	 * Constructor.
	 */
	public CasioException(final String message, final String... formatArgs) {
		// The string array is cast to Object[] so that each string fills one positional slot. For
		// example, EMPTY_ZREPORT with "12" gives "Empty Z report, #12".
		super(String.format(message, (Object[]) formatArgs));
	}

	/**
	 * Constructor.
	 */
	public CasioException(final String message, final Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Constructor.
	 */
	public CasioException(final Throwable throwable) {
		super(throwable);
	}
	
	/**
	 * Error messages.
	 */
	public interface ErrorMessages {
		String UNEXPECTED_RESULT = "Unexpected result, %1$s";
		String JOURNAL_NOT_FOUND = "Journal not found, %1$s";
		String ZREPORT_ID_ERROR = "Z report id error. %1$s";
		String ZREPORT_BIZDATE_ERROR = "Z report bizdate error. %1$s";
		String EMPTY_ZREPORT = "Empty Z report, #%1$s";
		String UNKNOWN_COLUMN = "Unknown column: %1$s";
		String RECEIPT_NOT_FOUND = "Receipt not found";
	}

}
