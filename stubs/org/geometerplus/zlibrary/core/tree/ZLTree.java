// Stand-in for org.geometerplus.zlibrary.core.tree.ZLTree (the FBReader library, not on Maven
// Central). A tree node that knows its Parent and its Level; a node built with a parent is added
// as that parent's last child. subtrees() returns a new list of the children each time, so a
// caller may change the list (as TocAdapter does) without changing the tree.
package org.geometerplus.zlibrary.core.tree;

import java.util.ArrayList;
import java.util.List;

public abstract class ZLTree<T extends ZLTree<T>> {
    public final T Parent;
    public final int Level;
    private final List<T> mySubtrees = new ArrayList<>();

    protected ZLTree() {
        this(null);
    }

    @SuppressWarnings("unchecked")
    protected ZLTree(T parent) {
        Parent = parent;
        Level = parent == null ? 0 : parent.Level + 1;
        if (parent != null) {
            ((ZLTree<T>) parent).mySubtrees.add((T) this);
        }
    }

    public final boolean hasChildren() {
        return !mySubtrees.isEmpty();
    }

    public List<T> subtrees() {
        return new ArrayList<>(mySubtrees);
    }
}
