package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.db.Db;
import kd.bos.mvc.list.ListView;

/** The event list through BecEventListPlugin, and every registered form opening on empty data. */
class HostEventListTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void eventListEnablesTheSelectedEvent() throws Exception {
        Host.sql("insert into t_evt_event (fid, fnumber, fnumberview, fname, fenable) values (11, 'bd_material.save', '', 'Saved', false);"
                + "insert into t_evt_event (fid, fnumber, fnumberview, fname, fenable) values (12, 'wf.msg', 'wf.msg', 'Message', false)");
        ListView list = Host.list("evt_event");
        assertEquals("事件定义", list.getFormShowParameter().getCaption());
        assertEquals(2, list.rows.size());
        assertEquals("bd_material.save", list.formatted.get(0).get("numberview"), "blank numberview repaired on open");

        Host.selectPk(list, 11L);
        assertEquals(11L, list.getSelectedRows().get(0).getPrimaryKeyValue());
        assertEquals(Boolean.FALSE, list.enabled.get("bardelete"), "a row that is not modified cannot be deleted");

        Host.item(list, "barenable");
        assertTrue(list.notes.stream().anyMatch(n -> n.startsWith("success")), list.notes.toString());
        List<Map<String, Object>> rows = Db.rows("select fid, fenable from t_evt_event order by fid");
        assertEquals(Boolean.TRUE, rows.get(0).get("fenable"));
        assertEquals(Boolean.FALSE, rows.get(1).get("fenable"));
        assertEquals(Boolean.TRUE, list.formatted.get(0).get("enable"), "the list shows the changed flag");
        assertEquals("编号“bd_material.save,”启用成功。", Db.rows("select fopdesc from t_wf_oplog").get(0).get("fopdesc"));
    }

    @Test
    void everyRegisteredFormOpensOnEmptyData() {
        for (String id : Host.formIds()) {
            String kind = Host.form(id).path("kind").asText();
            if (!kind.equals("list")) {
                IFormView v = Host.open(id);
                assertNotNull(v, id);
                assertTrue(Host.show(v).startsWith(id), id);
                Host.close(v);
            }
            if (kind.equals("list") || Host.form(id).has("listplugins")) {
                ListView l = Host.list(id);
                assertEquals(0, l.rows.size(), id);
                Host.close(l);
            }
        }
        assertEquals(1, Host.views().size(), "only the main console stays open");
    }
}
