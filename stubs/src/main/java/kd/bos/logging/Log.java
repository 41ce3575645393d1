// Stand-in for the platform, written from the project's calls.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) { this.name = name; }

    /**
     * Prints to standard error rather than through the platform's configured logging.
     */
    private void print(String level, String msg, Throwable t) {
        System.err.println("[" + level + "] " + name + ": " + msg);
        if (t != null) t.printStackTrace();
    }

    public void debug(String msg) { if (Boolean.getBoolean("bec.debug")) print("DEBUG", msg, null); }

    public void info(String msg) { print("INFO", msg, null); }

    public void warn(String msg) { print("WARN", msg, null); }

    public void warn(String msg, Throwable t) { print("WARN", msg, t); }

    public void error(String msg) { print("ERROR", msg, null); }

    public void error(String msg, Throwable t) { print("ERROR", msg, t); }
}
