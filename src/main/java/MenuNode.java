/*
 * Builds a menu tree eagerly from a flat key/value list: each node's children are the keys two
 * characters longer that start with its key, and find searches that tree.
 */
import java.util.Vector;

public final class MenuNode {

    public Pair name;
    public MenuNode parent;
    public MenuNode[] children;
    public int depth;
    public int index;

    private MenuNode(int depth, int index, Pair name, MenuNode parent, PairList pairs) {
        this.depth = depth;
        this.index = index;
        if (name != null) {
            this.name = name;
        } else {
            // An empty key prefixes every key, so a root at depth 0 takes all two-character keys.
            this.name = new Pair("", null);
        }
        this.parent = parent;
        Vector vector = new Vector();
        int childIndex = 0;
        for (int i = 0; i <= pairs.size() - 1; i++) {
            String key;
            // Example: a depth-1 node keyed "01" takes keys of length 4 starting with "01", such
            // as "0103".
            if ((key = pairs.keyAt(i).toString()).length() == depth * 2 + 2 &&
                    key.indexOf(this.name.first.toString()) == 0) {
                vector.addElement(new MenuNode(depth + 1, childIndex, new Pair(key, pairs.get(key)), this, pairs));
                childIndex++;
            }
        }
        children = new MenuNode[vector.size()];
        for (int i = 0; i <= children.length - 1; i++) {
            children[i] = (MenuNode) vector.elementAt(i);
        }
    }

    public MenuNode(Pair name, PairList pairs) {
        this(0, 0, name, null, pairs);
    }

    /**
     * Depth-first preorder search that returns the first node whose key matches, or null.
     */
    public final MenuNode find(String key) {
        if (name.first.equals(key)) {
            return this;
        }
        for (int i = 0; i <= children.length - 1; i++) {
            MenuNode found;
            if ((found = children[i].find(key)) != null) {
                return found;
            }
        }
        return null;
    }
}
