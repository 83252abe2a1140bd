// Stand-in for org.geometerplus.android.fbreader.activity.BookmarksActivity (the FBReader
// library, not on Maven Central); it must be declared in the app's manifest. It hosts the app's
// own BookmarksListFragment with a BookmarksAdapter over the saved bookmarks of the book
// (EXTRA_BOOK_PATH), and its myResource ("bookmarksView") gives the fragment its menu labels. It
// handles the fragment's context menu: 0 opens the bookmark, 1 edits its text, 2 deletes it.
// Opening a bookmark (also by tapping it) ends the activity with RESULT_OK and the bookmark's
// EXTRA_PARAGRAPH_INDEX, which the reader scrolls to.
package org.geometerplus.android.fbreader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.geometerplus.android.fbreader.adapter.BookmarksAdapter;
import org.geometerplus.android.fbreader.fragment.BookmarksListFragment;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.zlibrary.core.resources.ZLResource;

import java.util.List;

public class BookmarksActivity extends FragmentActivity {
    public static final String EXTRA_BOOK_PATH = "fbreader.bookmarks.book_path";
    public static final String EXTRA_PARAGRAPH_INDEX = "fbreader.bookmarks.paragraph_index";
    private static final String FRAGMENT_TAG = "bookmarks";

    public final ZLResource myResource = ZLResource.resource("bookmarksView");

    private String myBookPath;
    private List<Bookmark> myBookmarks;
    private BookmarksAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(myResource.getValue());
        myBookPath = getIntent().getStringExtra(EXTRA_BOOK_PATH);
        myBookmarks = Bookmark.bookmarks(this, myBookPath);
        myAdapter = new BookmarksAdapter(this, myBookmarks);

        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);

        // A fragment restored after a configuration change gets the new adapter before its view
        // is created.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (restored instanceof BookmarksListFragment) {
            ((BookmarksListFragment) restored).setAdapter(myAdapter);
        } else {
            BookmarksListFragment fragment = new BookmarksListFragment();
            fragment.setAdapter(myAdapter);
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), fragment, FRAGMENT_TAG)
                    .commitNow();
        }
    }

    public void openBookmark(Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PARAGRAPH_INDEX, bookmark.ParagraphIndex));
        finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            return super.onContextItemSelected(item);
        }
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        final Bookmark bookmark = myAdapter.getItem(position);
        if (bookmark == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case 0:
                openBookmark(bookmark);
                return true;
            case 1:
                final EditText editor = new EditText(this);
                editor.setText(bookmark.getText());
                new AlertDialog.Builder(this)
                        .setTitle(myResource.getResource("editBookmark").getValue())
                        .setView(editor)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            bookmark.setText(editor.getText().toString());
                            Bookmark.save(this, myBookPath, myBookmarks);
                            myAdapter.notifyDataSetChanged();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            case 2:
                myBookmarks.remove(bookmark);
                Bookmark.save(this, myBookPath, myBookmarks);
                myAdapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
