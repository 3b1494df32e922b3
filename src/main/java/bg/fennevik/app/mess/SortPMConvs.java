/*
 * Orders conversations with unread messages before fully read ones, then newest last message
 * first, then by name in natural String order.
 */
package bg.fennevik.app.mess;

import android.support.annotation.NonNull;

import java.util.Comparator;

public class SortPMConvs implements Comparator<PMConversation> {
    @Override
    public int compare(@NonNull PMConversation lhs, @NonNull PMConversation rhs) {
        int reply = -1;
        // Two conversations that both have unread messages are ordered by time, not by unread
        // count.
        if (lhs.unread > 0 && rhs.unread == 0) {
            reply = -1;
        } else if (lhs.unread == 0 && rhs.unread > 0) {
            reply = 1;
        } else if (lhs.lastMessTime > rhs.lastMessTime) {
            reply = -1;
        } else if (lhs.lastMessTime < rhs.lastMessTime) {
            reply = 1;
        } else {
            reply = lhs.name.compareTo(rhs.name);
        }

        return reply;
    }
}
