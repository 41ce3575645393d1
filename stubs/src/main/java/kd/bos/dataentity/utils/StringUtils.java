// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isNotEmpty(String s) { return !isEmpty(s); }

    public static boolean isBlank(Object o) { return o == null || o.toString().isBlank(); }

    public static boolean isNotBlank(Object o) { return !isBlank(o); }

    public static boolean equals(String a, String b) { return Objects.equals(a, b); }

    public static boolean isNumeric(String s) { return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit); }
}
