// Stand-in for org.geometerplus.fbreader.bookmodel.TOCTree (the FBReader library, not on Maven
// Central). One entry of a book's table of contents: its title text and its child entries.
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.zlibrary.core.tree.ZLTree;

public class TOCTree extends ZLTree<TOCTree> {
    private String myText;

    public TOCTree() {
        super();
    }

    public TOCTree(TOCTree parent) {
        super(parent);
    }

    public final String getText() {
        return myText;
    }

    public void setText(String text) {
        myText = text == null ? null : text.trim();
    }
}
