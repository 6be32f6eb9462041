/*
 * Stateless rules deciding which messages an inbox view lists and when a reply is offered.
 */
package br.com.torsalio.canal;

public final class InboxPolicy {

    private InboxPolicy() {
    }

    public static boolean visible(boolean updatesView, boolean unread, boolean currentUserMessage, boolean participatesInMessage, boolean sentView) {
        // Outside the updates view, own messages show only in the sent view and others' messages
        // only outside it.
        return updatesView
                ? unread && !currentUserMessage
                : participatesInMessage && currentUserMessage == sentView;
    }

    public static boolean offerReply(boolean rootMessage, boolean currentUserMessage) {
        return rootMessage && !currentUserMessage;
    }
}
