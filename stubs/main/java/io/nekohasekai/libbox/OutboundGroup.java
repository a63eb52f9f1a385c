// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** An outbound group as reported to command clients: a snapshot of its items. */
public final class OutboundGroup {
    private final String tag;
    private final List<OutboundGroupItem> items;

    OutboundGroup(String tag, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.items = items;
    }

    public String getTag() {
        return tag;
    }

    public OutboundGroupItemIterator getItems() {
        Iterator<OutboundGroupItem> iterator = items.iterator();
        return new OutboundGroupItemIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public OutboundGroupItem next() {
                return iterator.next();
            }
        };
    }
}
