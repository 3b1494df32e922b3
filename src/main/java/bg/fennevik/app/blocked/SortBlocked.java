package bg.fennevik.app.blocked;

import java.util.Comparator;

public class SortBlocked implements Comparator<Blocked>
{
    /**
     * Orders by block time ascending; equal times fall back to name, a missing name counting as
     * empty.
     */
    public int compare(Blocked bl1, Blocked bl2) {
        // Earlier block time first, ties ordered by name
        if (bl1.timeBlocked>bl2.timeBlocked)
            return 1;
        else if (bl1.timeBlocked<bl2.timeBlocked)
            return -1;
        else
            return (bl1.name == null ? "" : bl1.name).compareTo(bl2.name == null ? "" : bl2.name);
    }
}
