package com.zendarel.data.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * date format util object
 */
public class DateFormat {

    /**
     * The device clock in milliseconds, as a decimal string.
     */
    public static String getInvokeTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
