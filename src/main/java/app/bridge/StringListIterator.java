/*
 * Adapts a List of strings to libbox's StringIterator, returning elements in list order through an
 * index starting at 0.
 */
package app.bridge;

import io.nekohasekai.libbox.StringIterator;

import java.util.List;

public final class StringListIterator implements StringIterator {
    public int index;
    public final List list;

    public StringListIterator(List list) {
        this.list = list;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.list.size();
    }

    @Override
    public final int len() {
        // Reports the whole list size, not what remains: for three items after one next() it is
        // still 3.
        return this.list.size();
    }

    @Override
    public final String next() {
        return (String) this.list.get(this.index++);
    }
}
