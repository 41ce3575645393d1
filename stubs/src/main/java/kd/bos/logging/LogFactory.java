// Stand-in for the platform, written from the project's calls.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> c) { return new Log(c.getSimpleName()); }
}
