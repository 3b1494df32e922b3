/*
 * Orders friend requests with incoming ones first, then by name ignoring case, a null name
 * counting as empty; for example, incoming "zed" comes before outgoing "Amy".
 */
package bg.fennevik.app.friends;

import java.util.Comparator;

public class SortFriendRequests implements Comparator<FriendRequest> {

    @Override
    public int compare(FriendRequest lhs, FriendRequest rhs) {

        if (!lhs.foreign && rhs.foreign) {
            return 1;
        } else if (lhs.foreign && !rhs.foreign) {
            return -1;
        }

        return  (lhs.name == null ? "" : lhs.name).compareToIgnoreCase(rhs.name == null ? "" : rhs.name);
    }
}
