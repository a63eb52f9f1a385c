/*
 * An equality key over a set of v_2. It records d().e() for each element in set iteration order,
 * so two keys match only for equal lists in the same order.
 */
package app.camera.preview;

import androidx.camera.core.impl.v_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class UseCaseConfigKey {
    public final ArrayList keys = new ArrayList<>();

    public UseCaseConfigKey(LinkedHashSet<v_2> linkedHashSet) {
        Iterator<v_2> it = linkedHashSet.iterator();
        while (it.hasNext()) {
            this.keys.add(it.next().d().e());
        }
    }

    public final boolean equals(Object obj) {
        if (obj instanceof UseCaseConfigKey) {
            return this.keys.equals(((UseCaseConfigKey) obj).keys);
        }
        return false;
    }

    public final int hashCode() {
        // The hash multiplies the list hash by 53, so keys that are equal hash equally.
        return this.keys.hashCode() * 53;
    }
}
