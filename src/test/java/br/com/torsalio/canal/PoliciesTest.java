/*
 * Pins the results of InboxPolicy and LicenseReminder for chosen flag sets and date pairs.
 */
package br.com.torsalio.canal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoliciesTest {

    @Test
    public void updatesViewListsOnlyOthersUnreadMessages() {
        // With the first flag set, only the case with the second flag set and the third clear is
        // visible.
        assertTrue(InboxPolicy.visible(true, true, false, false, false));
        assertFalse(InboxPolicy.visible(true, false, false, true, false));
        assertFalse(InboxPolicy.visible(true, true, true, true, false));
    }

    @Test
    public void otherViewsNeedParticipationAndShowOwnMessagesOnlyWhenSent() {
        // With the first flag clear, the visible cases have the fourth flag set and the fifth
        // equal to the third.
        assertTrue(InboxPolicy.visible(false, false, false, true, false));
        assertTrue(InboxPolicy.visible(false, false, true, true, true));
        assertFalse(InboxPolicy.visible(false, true, false, false, false));
        assertFalse(InboxPolicy.visible(false, false, true, true, false));
        assertFalse(InboxPolicy.visible(false, false, false, true, true));
    }

    @Test
    public void replyIsOfferedOnlyOnOthersRootMessages() {
        // Among these cases, a reply is offered only when the first flag is set and the second is
        // clear.
        assertTrue(InboxPolicy.offerReply(true, false));
        assertFalse(InboxPolicy.offerReply(true, true));
        assertFalse(InboxPolicy.offerReply(false, false));
    }

    @Test
    public void licenseDatesMustBeIso() {
        assertTrue(LicenseReminder.validDate("2026-12-16"));
        assertFalse(LicenseReminder.validDate("16/12/2026"));
    }

    @Test
    public void reminderCoversTheLastTenDaysUpToExpiry() {
        // The result counts the days from the first date to the second when that count is 0 to 10.
        // Eleven days, an earlier second date or a non-ISO date give null.
        assertEquals(Long.valueOf(0), LicenseReminder.remaining("2026-12-16", "2026-12-16"));
        assertEquals(Long.valueOf(10), LicenseReminder.remaining("2026-12-16", "2026-12-26"));
        assertNull(LicenseReminder.remaining("2026-12-16", "2026-12-27"));
        assertNull(LicenseReminder.remaining("2026-12-16", "2026-12-15"));
        assertNull(LicenseReminder.remaining("2026-12-16", "26/12/2026"));
    }
}
