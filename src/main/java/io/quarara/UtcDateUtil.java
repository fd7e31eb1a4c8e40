package io.quarara;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class UtcDateUtil {

	/**
	 * 'Z' is a literal, so the zone comes only from the format's time zone, which both methods
	 * reset to UTC before use. The format is not thread-safe, so both methods are synchronized.
	 */
	private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	static synchronized String nowIso() {
		Date date = new Date();
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return isoFormat.format(date);
	}

	static synchronized Date parseIso(String iso) throws ParseException {
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date result = isoFormat.parse(iso);
		if (result == null) {
			throw new ParseException("result was null", 0);
		} else {
			return result;
		}
	}

}
