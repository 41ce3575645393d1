/*
 * Checks the script picker opened as a child of the plugin-execution config page. The test seeds
 * three rows in t_ide_pluginscript, opens evt_in_executeplugin and its evt_ksregister child, and
 * reads the picker's entry rows. It then checks that OK is refused while nothing is selected, and
 * checks which row's number and id come back once rows are chosen.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** J19: the script picker, opened from the embedded plugin page. */
class ScriptPickerJobTest {
    @Test
    void pickerListsScriptsAndReturnsTheFirstSelected() throws Exception {
        Host.reset();
        Host.sql("insert into t_ide_pluginscript (fid, fclassname, ftxt_scriptname, fcbox_script_type) values"
                + " (101, 'kd.demo.FormA', '表单A', 1), (102, 'kd.demo.PrintB', '打印B', 12), (103, 'kd.demo.X', '其他', 13)");
        // The picker is reached only through its parent page, so opening evt_in_executeplugin must
        // come first; the empty map passes no custom parameters.
        FormView picker = (FormView) Host.child(Host.open("evt_in_executeplugin"), "evt_ksregister", Map.of());
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : picker.getModel().getEntryEntity("entryentity"))
            rows.add(r.get("scriptnumber") + "|" + r.get("scriptname") + "|" + r.get("scripttype") + "|" + r.get("scriptid"));
        // Rows keep insert order. Type 1 and type 12 map to captions, while type 13 has no caption
        // and leaves an empty column between the two bars.
        assertEquals(List.of("kd.demo.FormA|表单A|表单插件|101", "kd.demo.PrintB|打印B|打印插件|102", "kd.demo.X|其他||103"), rows);

        // With nothing selected, OK only adds a tip and leaves the picker open.
        Host.click(picker, "btnok");
        assertEquals(List.of("tip: 请选择要执行的数据。"), picker.notes);
        assertFalse(picker.isClosed());
        // Rows 2 and 0 are selected in that order. The expected return is row 2 (id 103), so the
        // first selected row wins, not the lowest index.
        Host.select(picker, 2, 0);
        Host.click(picker, "btnok");
        assertTrue(picker.isClosed());
        // The id comes back as a Long, so the map only equals one built with 103L, not 103.
        assertEquals(Map.of("scriptnumber", "kd.demo.X", "scriptid", 103L), Host.returned.get(0));
    }
}
