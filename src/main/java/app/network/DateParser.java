/*
 * Parses server times into Dates and formats today's date. Each call builds its own formatter,
 * because SimpleDateFormat instances are not thread-safe.
 */
package app.network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The server's times are "HH:mm dd/MM/yyyy" and its dates "dd/MM/yyyy", in local time. */
public class DateParser {
    public static Date parse(String time) {
        if (time == null) return null;
        try {
            return new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US).parse(time.trim());
        } catch (ParseException e) {
            // Unparsable text gives null, as null input does, so callers must check the result.
            return null;
        }
    }

    public static String today() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }
}
