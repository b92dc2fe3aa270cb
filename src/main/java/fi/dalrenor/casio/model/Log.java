/*
 * Thin wrappers over android.util.Log that take the tag from the simple class name of the passed
 * object, so callers pass this instead of a tag string. Each level has a plain-message form and a
 * format form.
 */
package fi.dalrenor.casio.model;

public class Log {

	public static void d(Object self, String msg) {
		android.util.Log.d(self.getClass().getSimpleName(), msg);
	}
	
	/**
	 * A single Throwable argument is logged with its stack trace, and format is then logged
	 * unformatted, so "Failed %s" with an exception prints literally. Otherwise String.format
	 * applies, which throws when the pattern and arguments mismatch.
	 */
	public static void d(Object self, String format, Object... args) {
		if (args.length == 1 && args[0] instanceof Throwable) {
			android.util.Log.d(self.getClass().getSimpleName(), format, (Throwable) args[0]);
		} else {
			android.util.Log.d(self.getClass().getSimpleName(), String.format(format, args));
		}
	}

	public static void i(Object self, String msg) {
		android.util.Log.i(self.getClass().getSimpleName(), msg);
	}
	
	public static void i(Object self, String format, Object... args) {
		if (args.length == 1 && args[0] instanceof Throwable) {
			android.util.Log.i(self.getClass().getSimpleName(), format, (Throwable) args[0]);
		} else {
			android.util.Log.i(self.getClass().getSimpleName(), String.format(format, args));
		}
	}

	/**
	 * Only this form skips a null msg or self silently. In the other methods a null self throws
	 * NullPointerException at getClass().
	 */
	public static void e(Object self, String msg) {
		if (msg != null && self != null)
			android.util.Log.e(self.getClass().getSimpleName(), msg);
	}
	
	public static void e(Object self, String format, Object... args) {
		if (args.length == 1 && args[0] instanceof Throwable) {
			android.util.Log.e(self.getClass().getSimpleName(), format, (Throwable) args[0]);
		} else {
			android.util.Log.e(self.getClass().getSimpleName(), String.format(format, args));
		}
	}

	public static void w(Object self, String msg) {
		android.util.Log.w(self.getClass().getSimpleName(), msg);
	}
	
	public static void w(Object self, String format, Object... args) {
		if (args.length == 1 && args[0] instanceof Throwable) {
			android.util.Log.w(self.getClass().getSimpleName(), format, (Throwable) args[0]);
		} else {
			android.util.Log.w(self.getClass().getSimpleName(), String.format(format, args));
		}
	}

	public static void v(Object self, String msg) {
		android.util.Log.v(self.getClass().getSimpleName(), msg);
	}
	
	public static void v(Object self, String format, Object... args) {
		if (args.length == 1 && args[0] instanceof Throwable) {
			android.util.Log.v(self.getClass().getSimpleName(), format, (Throwable) args[0]);
		} else {
			android.util.Log.v(self.getClass().getSimpleName(), String.format(format, args));
		}
	}
	
}
