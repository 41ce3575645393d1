/*
 * Opens every form id Host knows and checks each one on empty data. A non-list form must open with
 * shown text that starts with its id. A list form, or any form with listplugins, must list zero
 * rows. Every view is closed again, so at the end only the main console is left.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;

/** Every registered form opening on empty data. */
class HostEventListTest {
    @BeforeEach
    void reset() {
        Host.reset();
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
            // A non-list form that declares listplugins is checked both as a form and as a list.
            if (kind.equals("list") || Host.form(id).has("listplugins")) {
                ListView l = Host.list(id);
                assertEquals(0, l.rows.size(), id);
                Host.close(l);
            }
        }
        assertEquals(1, Host.views().size(), "only the main console stays open");
    }
}
