// Stand-in for the platform, written from the project's calls.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import kd.bos.algo.DataSet;
import kd.bos.host.db.Db;

/** Runs the SQL as written against the one database. */
public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) { return Db.query(sql); }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) { return Db.query(sql, params); }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Db.conn().prepareStatement(sql)) {
            Db.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** True once the statement has run. */
    public static boolean execute(DBRoute route, String sql) {
        Db.exec(sql);
        return true;
    }
}
