/*
 * Checks that SubscriptionList turns each server subscription into an SQL filter over Area_Senda.
 * It drops subscriptions whose hasta has passed and orders the rest by prioridad, the locked one
 * first. It also checks that parseXml reports an unchanged document as false. A second test shows
 * that passing true to the constructor makes a subscription active regardless of its dates.
 */
package app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.user.SubscriptionList.Subscription;

/**
 * The subscriptions the server sends: each restricts the guides by guide, area and program ids.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionListTest {

    private static final long NOW = System.currentTimeMillis() / 1000;

    @Test
    public void readsFiltersSortedByPriorityLockedFirst() {
        String server = "<?xml version=\"1.0\"?>\n<suscripciones>\n"
                + "  <suscripcion prioridad=\"2\" guia=\"3|4, 5\" desde=\"" + (NOW - 60) + "\" hasta=\"" + (NOW + 60) + "\"/>\n"
                + "  <suscripcion prioridad=\"1\" area=\"*|-7|-8\" programa=\"5\"/>\n"
                + "  <suscripcion prioridad=\"1\" locked=\"true\" action=\"1\" programa=\"*\"/>\n"
                + "  <suscripcion prioridad=\"0\" guia=\"9\" desde=\"0\" hasta=\"" + (NOW - 60) + "\"/>\n"
                + "</suscripciones>";
        // With false the desde and hasta dates are applied; the second test passes true and a
        // future desde is ignored.
        SubscriptionList list = new SubscriptionList(server, false);
        List<Subscription> subscriptions = list.getSubscriptions();
        // The prioridad 0 subscription ended a minute ago, so three of the four remain.
        assertEquals(3, subscriptions.size());
        assertTrue(subscriptions.get(0).isLocked());
        // programa="*" leaves this subscription without any filter.
        assertTrue(subscriptions.get(0).hasNoFilter());
        // The area value "*|-7|-8" becomes two != conditions, and programa 5 becomes a subquery
        // limiting areas to those in Program_Area for program 5.
        assertEquals("SELECT DISTINCT id_senda FROM Area_Senda WHERE id_area != 7 AND id_area != 8 AND id_area IN "
                + "(SELECT DISTINCT id_area FROM Program_Area WHERE id_program IN (5))", subscriptions.get(1).getFilter());
        // In "3|4, 5" both '|' and ", " separate ids, giving IN (3,4,5).
        assertEquals("SELECT DISTINCT id_senda FROM Area_Senda WHERE id_senda IN (3,4,5)", subscriptions.get(2).getFilter());
        assertTrue(subscriptions.get(2).isActiveAt(NOW * 1000));
        // Its hasta is NOW + 60, so two minutes later it is no longer active.
        assertFalse(subscriptions.get(2).isActiveAt((NOW + 120) * 1000));

        assertFalse("same subscriptions again", list.parseXml(server, false));
    }

    @Test
    public void temporarySubscriptionIgnoresItsDates() {
        SubscriptionList list = new SubscriptionList("<s><suscripcion guia=\"3\" desde=\"" + (NOW + 600) + "\"/></s>", true);
        assertTrue(list.getSubscriptions().get(0).isActiveAt(NOW * 1000));
    }
}
