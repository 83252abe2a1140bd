// Stand-in for org.geometerplus.android.fbreader.adapter.BookmarksAdapter (the FBReader library,
// not on Maven Central). The list adapter of the app's BookmarksListFragment: one row per
// bookmark (its text), built in code; tapping a row opens that bookmark in the reader.
package org.geometerplus.android.fbreader.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.geometerplus.android.fbreader.activity.BookmarksActivity;
import org.geometerplus.fbreader.book.Bookmark;

import java.util.List;

public class BookmarksAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final BookmarksActivity myActivity;
    private final List<Bookmark> myBookmarks;

    public BookmarksAdapter(BookmarksActivity activity, List<Bookmark> bookmarks) {
        myActivity = activity;
        myBookmarks = bookmarks;
    }

    @Override
    public int getCount() {
        return myBookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return position >= 0 && position < myBookmarks.size() ? myBookmarks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Bookmark bookmark = getItem(position);
        return bookmark != null ? bookmark.Id : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setMaxLines(3);
        Bookmark bookmark = getItem(position);
        view.setText(bookmark != null ? bookmark.getText() : "");
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        myActivity.openBookmark(getItem(position));
    }
}
