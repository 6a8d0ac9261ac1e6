/*
 * Replaces placeholders {0}, {1} and so on with the matching arguments.
 */
package com.zendarel.data.android.util;

import android.text.TextUtils;

/**
 * string formatter
 */
public class StringFormatter {

    public static String format(String source, boolean needZero, String... args) {
        if (args == null || args.length == 0) {
            return source;
        }
        String valueDefault = needZero ? "0" : "";
        for (int i = 0; i < args.length; i++) {
            // An empty argument becomes "0" or "": format("{0}-{1}", true, "a", "") gives "a-0".
            source = source.replace("{" + i + "}", TextUtils.isEmpty(args[i]) ? valueDefault : args[i]);
        }
        return source;
    }

    public static String format(String source, String... args) {
        return format(source, false, args);
    }
}
