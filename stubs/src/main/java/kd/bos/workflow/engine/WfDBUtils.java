// Stand-in for the platform, written from the project's calls.
package kd.bos.workflow.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import kd.bos.host.db.Db;

public class WfDBUtils {
    public static void executeBatch(String sql, List<Object[]> params, int batchSize) {
        try (PreparedStatement ps = Db.conn().prepareStatement(sql)) {
            int n = 0;
            for (Object[] p : params) {
                Db.bind(ps, p);
                ps.addBatch();
                if (++n % batchSize == 0) ps.executeBatch();
            }
            if (n % batchSize != 0) ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void executeBatchDeleteByIn(String sql, List<?> ids, int batchSize, boolean inOneTransaction) {
        Connection c = Db.conn();
        try {
            if (inOneTransaction) c.setAutoCommit(false);
            for (int from = 0; from < ids.size(); from += batchSize) {
                List<?> part = ids.subList(from, Math.min(ids.size(), from + batchSize));
                Db.exec(sql.replaceFirst("\\?", "?,".repeat(part.size() - 1) + "?"), part.toArray());
            }
            if (inOneTransaction) c.commit();
        } catch (RuntimeException | SQLException e) {
            try { if (inOneTransaction) c.rollback(); } catch (SQLException ignored) { }
            throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
        } finally {
            try { if (inOneTransaction) c.setAutoCommit(true); } catch (SQLException ignored) { }
        }
    }
}
