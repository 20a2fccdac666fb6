/* Stand-in for the host platform's StringUtils (dataentity utils): plain string checks. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Splits on the separator, dropping empty parts. */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        return Arrays.stream(s.split(java.util.regex.Pattern.quote(separator))).filter(x -> !x.isEmpty()).toArray(String[]::new);
    }
}
