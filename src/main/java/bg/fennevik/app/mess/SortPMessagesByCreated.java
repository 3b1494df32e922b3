/*
 * Orders messages oldest first by created time, breaks ties by ascending id, and returns 0 only
 * when both match.
 */
package bg.fennevik.app.mess;

import java.util.Comparator;

public class SortPMessagesByCreated implements Comparator<PMessage> {
    @Override
    public int compare(PMessage lhs, PMessage rhs) {
        int reply = 1;
        if (lhs.created > rhs.created) {
            reply = 1;
        } else if (lhs.created < rhs.created) {
            reply = -1;
        } else if (lhs.id > rhs.id) {
            reply = 1;
        } else if (lhs.id < rhs.id) {
            reply = -1;
        } else {
            reply = 0;
        }
        return reply;
    }
}
