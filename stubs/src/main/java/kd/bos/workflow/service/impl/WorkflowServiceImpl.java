// Stand-in for the platform, written from the project's calls.
package kd.bos.workflow.service.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.host.db.Db;
import kd.bos.workflow.service.WorkflowService;

class WorkflowServiceImpl implements WorkflowService, WorkflowService.ManagementService, WorkflowService.RepositoryService {
    public ManagementService getManagementService() { return this; }

    public RepositoryService getRepositoryService() { return this; }

    public void revokDeadLetterEventJob(Long deadLetterJobId) {
        List<Map<String, Object>> rows = Db.rows("select * from t_evt_deadletterjob where fid = ?", deadLetterJobId);
        if (rows.isEmpty()) throw new IllegalStateException("dead letter job " + deadLetterJobId + " does not exist");
        Map<String, Object> row = rows.get(0);
        Set<String> cols = new LinkedHashSet<>();
        try (PreparedStatement ps = Db.conn().prepareStatement("select * from t_evt_jobrecord where 1 = 0")) {
            ResultSetMetaData md = ps.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) cols.add(md.getColumnLabel(i).toLowerCase());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        cols.retainAll(row.keySet());
        String sql = "insert into t_evt_jobrecord (" + String.join(",", cols) + ") values (" + "?,".repeat(cols.size() - 1) + "?)";
        Db.exec(sql, cols.stream().map(row::get).toArray());
        Db.exec("delete from t_evt_deadletterjob where fid = ?", deadLetterJobId);
    }
}
