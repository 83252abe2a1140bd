// Stand-in for org.geometerplus.fbreader.book.Bookmark (the FBReader library, not on Maven
// Central). A reader bookmark: a place in a book (the index of the book's section, which the
// stand-in reader uses as its paragraph index) and a text to show for it. The library keeps
// bookmarks in its own database; the stand-in keeps each book's bookmarks as a JSON list in the
// app's SharedPreferences, keyed by the book file's path.
package org.geometerplus.fbreader.book;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Bookmark {
    private static final String PREFS = "org.geometerplus.fbreader.bookmarks";

    public final long Id;
    public final int ParagraphIndex;
    private String myText;

    public Bookmark(long id, int paragraphIndex, String text) {
        Id = id;
        ParagraphIndex = paragraphIndex;
        myText = text;
    }

    public String getText() {
        return myText;
    }

    public void setText(String text) {
        myText = text;
    }

    /** The bookmarks saved for the book file at bookPath, oldest first. */
    public static List<Bookmark> bookmarks(Context context, String bookPath) {
        List<Bookmark> result = new ArrayList<>();
        String json = prefs(context).getString(bookPath, null);
        if (json == null) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                result.add(new Bookmark(o.getLong("id"), o.getInt("paragraph"), o.optString("text")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Replaces the saved bookmarks of the book file at bookPath. */
    public static void save(Context context, String bookPath, List<Bookmark> bookmarks) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark b : bookmarks) {
                array.put(new JSONObject()
                        .put("id", b.Id)
                        .put("paragraph", b.ParagraphIndex)
                        .put("text", b.myText));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(bookPath, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
