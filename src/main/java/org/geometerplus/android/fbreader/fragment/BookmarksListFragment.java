/*
 * Shows bookmarks in a ListView backed by an adapter that the owner injects through setAdapter,
 * which must run before the view is created. Item clicks are passed on to the adapter. A long
 * press opens a context menu with a custom title bar and three actions. The host activity must be
 * a BookmarksActivity, because the menu labels come from its resources.
 */
package org.geometerplus.android.fbreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.geometerplus.android.fbreader.activity.BookmarksActivity;
import org.geometerplus.android.fbreader.adapter.BookmarksAdapter;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.R;

public class BookmarksListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

    private BookmarksAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu is built only when the pressed row has an item.
        if (adapter.getItem(info.position) != null) {
            BookmarksActivity activity = (BookmarksActivity) getActivity();
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because it becomes the menu's header view; its cancel button
            // closes the menu.
            ViewGroup titleBarView = (ViewGroup) layoutInflater.inflate(R.layout.view_toolbar_dialog, null);
            menu.setHeaderView(titleBarView);

            titleBarView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.close();
                }
            });

            TextView titleTextView = titleBarView.findViewById(R.id.titlebarTextView);
            titleTextView.setText(ZLResource.resource("menu").getResource("bookmarks").getValue());

            // Item ids 0, 1 and 2 in group 0 tell the open, edit and delete actions apart when one
            // is chosen.
            menu.add(0, 0, 0, activity.myResource.getResource("openBook").getValue());
            menu.add(0, 1, 0, activity.myResource.getResource("editBookmark").getValue());
            menu.add(0, 2, 0, activity.myResource.getResource("deleteBookmark").getValue());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks_book, container, false);

        final ListView thisBookView = v.findViewById(R.id.bookmarks_this_book);
        // The adapter must already be set here, otherwise the list has no data and later clicks
        // reach a null field.
        thisBookView.setAdapter(adapter);
        thisBookView.setOnItemClickListener(this);
        thisBookView.setOnCreateContextMenuListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Click handling is left entirely to the adapter.
        adapter.onItemClick(parent, view, position, id);
    }

    public void setAdapter(BookmarksAdapter adapter) {
        this.adapter = adapter;
    }
}
