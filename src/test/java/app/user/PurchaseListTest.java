/*
 * Checks that PurchaseList reads a server XML of purchase elements, counts as active only those
 * whose desde–hasta period covers the current time, and scales their timestamps from seconds to
 * milliseconds. It also checks that parseXml reports whether a new document changed the list. The
 * single test builds documents with xml() and re-parses them in order: the same document, a
 * changed one, then an empty one.
 */
package app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchases the server sends (a list element of purchases with their periods in seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseListTest {

    /**
     * Current time in whole seconds, the unit the server attributes use; offsets of an hour or a
     * minute keep each period on the same side of it for the whole run.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    /**
     * Wraps each attribute string in a self-closing compra element inside compras, so
     * xml("id=\"1\"") gives a document holding one purchase.
     */
    private static String xml(String... purchases) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<compras>\n");
        for (String p : purchases) {
            s.append("  <compra ").append(p).append("/>\n");
        }
        return s.append("</compras>").toString();
    }

    @Test
    public void readsActiveFutureAndExpiredPurchases() {
        // Purchase 12 ran from an hour ago to an hour ahead, 13 starts an hour ahead, and 14 ended
        // a minute ago, so only 12 is active.
        String server = xml("id=\"12\" desde=\"" + (NOW - 3600) + "\" hasta=\"" + (NOW + 3600) + "\" timestamp=\"" + NOW + "\"",
                "id=\"13\" desde=\"" + (NOW + 3600) + "\"",
                "id=\"14\" desde=\"0\" hasta=\"" + (NOW - 60) + "\"");
        PurchaseList list = new PurchaseList(server);
        assertTrue(list.isPurchaseActive("12"));
        // The timestamp attribute is read in seconds and returned in milliseconds.
        assertEquals(NOW * 1000, list.getActivePurchases().get(0).getTimestamp());
        assertFalse(list.isPurchaseActive("13"));
        assertFalse(list.isPurchaseActive("14"));
        assertEquals(1, list.getActivePurchases().size());
        assertEquals(server, list.getXml());

        // Parsing an identical document returns false.
        assertFalse("same purchases again", list.parseXml(server));
        // 13 now started a second ago, so it becomes active and the call reports a change.
        assertTrue("purchase 13 starts now", list.parseXml(xml("id=\"12\" desde=\"" + (NOW - 3600) + "\" hasta=\""
                + (NOW + 3600) + "\"", "id=\"13\" desde=\"" + (NOW - 1) + "\"")));
        assertEquals(2, list.getActivePurchases().size());
        // An empty document counts as a change and leaves nothing.
        assertTrue(list.parseXml(""));
        assertTrue(list.isEmpty());
    }
}
