// Stand-in for the platform, written from the project's calls.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute();
}
