/*
 * Adapts a list of NetworkInterface objects to libbox's NetworkInterfaceIterator, walking it with
 * an index that starts at 0 and grows by one per next().
 */
package app.bridge;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.ArrayList;
import java.util.List;

public final class NetworkInterfaceListIterator implements NetworkInterfaceIterator {
    public int index;
    public final List list;

    public NetworkInterfaceListIterator(ArrayList list) {
        this.list = list;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.list.size();
    }

    @Override
    public final NetworkInterface next() {
        // Callers must check hasNext first; an index past the last element makes List.get throw
        // IndexOutOfBoundsException.
        return (NetworkInterface) this.list.get(this.index++);
    }
}
