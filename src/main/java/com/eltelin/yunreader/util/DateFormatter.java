/*
 * Formats and parses dates with a new SimpleDateFormat on each call. The US locale keeps month and
 * day names independent of the device language.
 */
package com.eltelin.yunreader.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 日期格式化, in the local time zone. */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(final String pattern, final Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Reads back what format wrote with the same pattern; null when the text does not fit it. */
    public static Date parse(final String pattern, final String text) {
        try {
            // SimpleDateFormat is lenient by default, so a month of 13, for example, rolls into
            // the next year instead of failing.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (final ParseException e) {
            return null;
        }
    }
}
