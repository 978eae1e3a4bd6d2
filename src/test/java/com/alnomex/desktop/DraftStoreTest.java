/*
 * Checks that carts kept by DraftStore outlive the object that wrote them. A fresh store over the
 * same folder reads back the saved current cart and the paused one. Retrieving a paused cart swaps
 * it with the current sale, and the same paused id can't be retrieved twice. Carts are kept apart
 * by store id and by POS mode.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.features.retail.model.Sale;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DraftStoreTest {
    private static final String API = "http://127.0.0.1:9";

    @Test
    void cartsOutliveTheScreenAndARetrievedSaleTakesThePlaceOfTheCurrentOne(@TempDir Path drafts) throws Exception {
        DraftStore first = new DraftStore(drafts, API, "ada", "42", "retail");
        first.pause(sale("juice", 2));
        first.save(sale("bread", 1));
        // A new object over the same folder and the same user, store and mode must see what the
        // first one wrote.
        DraftStore reopened = new DraftStore(drafts, API, "ada", "42", "retail");
        assertEquals("bread", reopened.state().current().lines().get(0).item().title());
        String paused = reopened.state().paused().get(0).id();
        // Retrieving the paused juice cart returns it, with its quantity of 2, while the current
        // bread sale moves into the paused list in its place.
        Sale back = reopened.retrieve(paused, reopened.state().current().sale());
        assertEquals(2, back.quantity());
        assertEquals("bread", reopened.state().paused().get(0).lines().get(0).item().title());
        // The juice cart was already taken out, so asking for the same id again fails with an
        // IOException.
        assertThrows(IOException.class, () -> reopened.retrieve(paused, back));
        // Another store, or another POS mode of the same one, keeps its own carts.
        assertNull(new DraftStore(drafts, API, "ada", "43", "retail").state().current());
        assertEquals(List.of(), new DraftStore(drafts, API, "ada", "42", "server:ada:9").state().paused());
    }

    /**
     * Builds a one-line sale of the titled item at 500, with the item id made from the title.
     */
    private static Sale sale(String title, int quantity) {
        Sale sale = new Sale();
        sale.lines.add(new Sale.Line(new Sale.Item("p-" + title, "", title, "", "", "", "", new BigDecimal("500"),
                false, false, 0, 1, "p-" + title, List.of(), ""), quantity));
        return sale;
    }
}
