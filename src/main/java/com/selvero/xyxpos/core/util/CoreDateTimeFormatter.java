package com.selvero.xyxpos.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as text in the device time zone, with Latin digits whatever the language. */
public final class CoreDateTimeFormatter {
    private CoreDateTimeFormatter() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
