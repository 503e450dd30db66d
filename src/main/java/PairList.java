/*
 * Stores key-value pairs in a Vector in insertion order, matching keys with equals; put drops any
 * pair with the same key and appends the new one at the end, so re-putting a key moves it to the
 * last keyAt position.
 */
import java.util.Vector;

public final class PairList {
    private Vector entries = new Vector();

    public final void put(Object key, Object value) {
        int i = 0;

        while (i <= this.entries.size() - 1) {
            Pair entry;
            if ((entry = (Pair) this.entries.elementAt(i)).first.equals(key)) {
                this.entries.removeElement(entry);
            }

            ++i;
        }

        this.entries.addElement(new Pair(key, value));
    }

    public final Object get(Object key) {
        Object value = null;

        // The scan does not stop at a match; an absent key yields null.
        for (int i = 0; i <= this.entries.size() - 1; ++i) {
            Pair entry;
            if ((entry = (Pair) this.entries.elementAt(i)).first.equals(key)) {
                value = entry.second;
            }
        }

        return value;
    }

    public final Object keyAt(int pos) {
        // Positions past the end give null, while negative positions reach elementAt, which
        // throws.
        return pos > this.entries.size() - 1 ? null : ((Pair) this.entries.elementAt(pos)).first;
    }

    public final int size() {
        return this.entries.size();
    }
}
