/*
 * Shows a book's table of contents as a flat, expandable list in a RecyclerView, starting from the
 * root's direct children. Tapping an entry with no children reports it to the listener. Tapping an
 * entry with children toggles it: its children are spliced into the list right after it, or taken
 * out again together with any descendants that are also shown. An entry counts as expanded when
 * all its subtrees are present in the list, and binding uses that same test to pick the add or
 * remove icon and to indent entries whose parent is listed.
 */
package org.geometerplus.android.fbreader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.core.tree.ZLTree;
import org.geometerplus.zlibrary.ui.android.R;

public class TocAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TOCOnSelectedListener {
        void tocOnSelected(TOCTree tree);
    }

    /**
     * Flat, ordered list of the visible entries; positions in it are adapter positions, and
     * expansion inserts or removes runs of entries here.
     */
    private List<TOCTree> myItems;
    /**
     * Entry to highlight as selected; may be null, in which case no row is selected.
     */
    private TOCTree currentTOCTree;
    private TOCOnSelectedListener listener;

    public TocAdapter(TOCTree root, TOCTree currentTOCTree, TOCOnSelectedListener listener) {
        myItems = root.subtrees();
        this.listener = listener;
        this.currentTOCTree = currentTOCTree;
    }

    /**
     * Inserting at position + 1 puts the children directly below their parent, and the full
     * refresh rebinds every row so each holder's stored position matches the new order.
     */
    public void addTrees(int position, List<TOCTree> subTree) {
        myItems.addAll(position, subTree);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return myItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        TOCTree currentItem = myItems.get(position);
        TocViewHolder tocViewHolder = (TocViewHolder) holder;
        // The holder keeps the bound position so its click handler can find the entry in myItems.
        tocViewHolder.setPosition(position);
        tocViewHolder.tocNameTextView.setText(currentItem.getText());

        if (currentTOCTree != null && currentTOCTree.equals(currentItem)) {
            tocViewHolder.itemView.setSelected(true);
        } else {
            tocViewHolder.itemView.setSelected(false);
        }

        if (currentItem.hasChildren()) {
            List<TOCTree> subTrees = currentItem.subtrees();
            // An entry is shown as expanded only when every one of its subtrees is already in the
            // list.
            if (subTrees != null && myItems.containsAll(subTrees)) {
                showIconAddMore(tocViewHolder.iconAddMore);
                tocViewHolder.iconAddMore.setImageResource(R.drawable.ic_remove_white);
            } else {
                showIconAddMore(tocViewHolder.iconAddMore);
                tocViewHolder.iconAddMore.setImageResource(R.drawable.ic_add_white);
            }
        } else {
            hideIconAddMore(tocViewHolder.iconAddMore);
        }

        int margin = tocViewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.margin_medium);

        // Children of an expanded entry are indented
        ZLTree parentItem = currentItem.Parent;
        // The test checks only the direct parent, so deeper levels get the same indent as the
        // first; if margin_medium were 16 px, a child's left padding would be 64 px against 16 px
        // for a top-level entry.
        if (parentItem != null && myItems.contains(parentItem)) {
            tocViewHolder.tocNameTextView.setPadding(margin * 4, margin, margin, margin);
        } else {
            tocViewHolder.tocNameTextView.setPadding(margin, margin, margin, margin);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.row_toc, parent, false);
        return new TocViewHolder(v);
    }

    /**
     * Hides only a visible icon; an icon that is INVISIBLE is left as it is.
     */
    private void hideIconAddMore(ImageView imageView) {
        if (imageView.getVisibility() == View.VISIBLE) {
            imageView.setVisibility(View.GONE);
        }
    }

    private void showIconAddMore(ImageView imageView) {
        // Shows the icon only when it is GONE, so an INVISIBLE icon stays hidden.
        if (imageView.getVisibility() == View.GONE) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removal recurses into every entry that has children, listed or not, before removing the
     * given entries by equality. Children that are not listed make removeAll a no-op, and the list
     * is refreshed once per recursion level.
     */
    public void removeTrees(List<TOCTree> subTree) {
        if (myItems != null) {
            // Expanded entries among them take their own listed children out with them.
            for (TOCTree tree : subTree) {
                if (tree.hasChildren()) removeTrees(tree.subtrees());
            }
            myItems.removeAll(subTree);
            this.notifyDataSetChanged();
        }
    }

    private class TocViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tocNameTextView;
        ImageView iconAddMore;
        int position = 0;

        public TocViewHolder(View itemView) {
            super(itemView);
            tocNameTextView = itemView.findViewById(R.id.tocNameTextView);
            iconAddMore = itemView.findViewById(R.id.iconAddMore);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == this.itemView) {
                // Relies on the position saved at the last bind, which stays current because every
                // change to the list refreshes all rows.
                TOCTree selectedTree = myItems.get(position);
                if (selectedTree != null && !selectedTree.hasChildren()) {
                    listener.tocOnSelected(selectedTree);
                } else if (selectedTree != null && selectedTree.hasChildren()) {
                    // Toggle expansion of the entry's children
                    List<TOCTree> subTrees = selectedTree.subtrees();
                    if (myItems.containsAll(subTrees)) {
                        TocAdapter.this.removeTrees(subTrees);
                        // Sets the icon at once, without waiting for the rebind that the refresh
                        // triggers.
                        this.iconAddMore.setImageResource(R.drawable.ic_add_white);
                    } else {
                        addTrees(position + 1, subTrees);
                        this.iconAddMore.setImageResource(R.drawable.ic_remove_white);
                    }
                }
            }
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
