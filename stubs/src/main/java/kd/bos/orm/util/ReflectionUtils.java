// Stand-in for the platform, written from the project's calls.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static void makeAccessible(Field field) { field.setAccessible(true); }
}
