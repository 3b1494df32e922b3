package bg.fennevik.app.utils;

import java.util.Comparator;

import bg.fennevik.app.Message;

/**
 * Oldest first by created, with id breaking ties; the same rule as mess/SortPMessagesByCreated.
 */
public class SortMessageByCreated implements Comparator<Message> {
    @Override
    public int compare(Message lhs, Message rhs) {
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
