// Stand-in for the platform, written from the project's calls.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute("workflow");
    private final String route;

    public DBRoute(String route) { this.route = route; }

    public String getRouteKey() { return route; }
}
