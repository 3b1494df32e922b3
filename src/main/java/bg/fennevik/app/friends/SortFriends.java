/*
 * Orders friends by distkm ascending, nearest first; 1.5 comes before 3.0.
 */
package bg.fennevik.app.friends;

import java.util.Comparator;

public class SortFriends implements Comparator<Friend> {

    @Override
    public int compare(Friend lhs, Friend rhs) {
        return  lhs.distkm > rhs.distkm ? 1 : lhs.distkm < rhs.distkm ? -1 : 0;
    }
}
