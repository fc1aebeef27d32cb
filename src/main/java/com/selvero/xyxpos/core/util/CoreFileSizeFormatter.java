/*
 * Turns a byte count into short text, dividing by 1024 until the value drops below 1024 or the
 * unit reaches TB.
 */
package com.selvero.xyxpos.core.util;

import java.util.Locale;

/** Byte counts as text in binary units: "512 B", "1.50 KB", "2.00 GB". */
public final class CoreFileSizeFormatter {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    private CoreFileSizeFormatter() {
    }

    public static String format(long bytes) {
        // Negative counts also take this branch, so -5 gives "-5 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = -1;
        // 1536 bytes gives value 1.5 and unit 0, so "1.50 KB". At TB the loop stops, so 2^50 bytes
        // prints "1024.00 TB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
