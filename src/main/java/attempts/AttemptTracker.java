/*
 * Tracks the attempt ids of starts and bootstraps. accept refuses an id that was already started or
 * stopped, and otherwise records it as started and current. Both sets keep insertion order, and
 * trim drops the oldest ids beyond capacity.
 */
package attempts;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class AttemptTracker {
    public int capacity;
    public LinkedHashSet<String> started;
    public LinkedHashSet<String> stopped;
    public volatile String current;

    public final boolean accept(String id) {
        if (started.contains(id) || stopped.contains(id)) {
            return false;
        }
        started.add(id);
        trim(started);
        current = id;
        return true;
    }

    public final void trim(LinkedHashSet<String> set) {
        Iterator<String> iterator = set.iterator();
        while (set.size() > capacity && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }
}
