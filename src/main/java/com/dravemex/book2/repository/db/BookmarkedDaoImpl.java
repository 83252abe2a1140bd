/*
 * Persists per-book listening positions in the bookmarked table: the audio index and position
 * where a book was left, and when. Inserts replace any conflicting row, updateBookmark rewrites
 * the position for one bookId, and deleteByBookId removes that bookId's row. Reads map rows
 * through __entityBookmarked. Every write runs in a transaction on Room's executor, and shared
 * statements are released in finally blocks so later calls can reuse them.
 */
package com.dravemex.book2.repository.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.dravemex.book2.repository.model.Bookmarked;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookmarkedDaoImpl implements BookmarkDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Bookmarked> __insertionAdapterOfBookmarked;

  // Reused across calls to updateBookmark; each acquire must be paired with a release, as the
  // method below does.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBookmark;

  // Reused across calls to deleteByBookId, with the same acquire and release pairing.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByBookId;

  public BookmarkedDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBookmarked = new EntityInsertionAdapter<Bookmarked>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes insertBookmark act as an upsert: a row that clashes on a unique
        // key is replaced by the new one.
        return "INSERT OR REPLACE INTO `bookmarked` (`bookId`,`currentPos`,`currentAudioIndex`,`updated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmarked value) {
        if (value.getBookId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookId());
        }
        // Position and audio index are boxed and may be null, in which case they are stored as SQL
        // NULL; updated is a primitive long and is always bound.
        if (value.getCurrentPos() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCurrentPos());
        }
        if (value.getCurrentAudioIndex() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getCurrentAudioIndex());
        }
        stmt.bindLong(4, value.getUpdated());
      }
    };
    this.__preparedStmtOfUpdateBookmark = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update bookmarked set currentAudioIndex = ?, currentPos = ?, updated = ? where bookId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByBookId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from bookmarked where bookId = ?";
        return _query;
      }
    };
  }

  // Resolves to the row id of the written row; a failure before setTransactionSuccessful makes
  // endTransaction roll the insert back.
  @Override
  public Object insertBookmark(final Bookmarked bookmark,
      final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfBookmarked.insertAndReturnId(bookmark);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Writes the new index, position and timeAt into the row for bookId. If bookId has no row,
  // nothing changes, so a caller that needs the row to exist must insert it first.
  @Override
  public Object updateBookmark(final String bookId, final long currentAudioIndex,
      final long currentPos, final long timeAt, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBookmark.acquire();
        // Binding follows the SQL order, not the parameter list: 1 is currentAudioIndex, 2 is
        // currentPos, 3 is timeAt stored into updated, and 4 is bookId. Example: bookId "b1",
        // index 2, position 9000 and timeAt 1700 set those three columns on row b1.
        _stmt.bindLong(1, currentAudioIndex);
        _stmt.bindLong(2, currentPos);
        _stmt.bindLong(3, timeAt);
        if (bookId == null) {
          _stmt.bindNull(4);
        } else {
          _stmt.bindString(4, bookId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateBookmark.release(_stmt);
        }
      }
    }, continuation);
  }

  // Resolves to the number of rows deleted, which is 0 when the book had no bookmark.
  @Override
  public Object deleteByBookId(final String bookId,
      final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBookId.acquire();
        if (bookId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, bookId);
        }
        __db.beginTransaction();
        try {
          final java.lang.Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByBookId.release(_stmt);
        }
      }
    }, continuation);
  }

  // Returns bookmarks newest first: rows with updated values 300, 100 and 200 come back as 300,
  // 200, 100. An empty table gives an empty list.
  @Override
  public Object getAllBookmarks(final Continuation<? super List<Bookmarked>> continuation) {
    final String _sql = "SELECT * FROM bookmarked order by updated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Bookmarked>>() {
      @Override
      public List<Bookmarked> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Bookmarked> _result = new ArrayList<Bookmarked>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityBookmarked(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Resolves to that book's bookmark, or null if none is stored.
  @Override
  public Object getBookmarkByBookId(final String bookId,
      final Continuation<? super Bookmarked> continuation) {
    final String _sql = "SELECT * FROM bookmarked where bookId = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (bookId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, bookId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Bookmarked>() {
      @Override
      public Bookmarked call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Bookmarked _result;
          if(_cursor.moveToFirst()) {
            _result = __entityBookmarked(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Maps the cursor's current row, so the cursor must already be on a row; a missing column
  // throws.
  private Bookmarked __entityBookmarked(Cursor _cursor) {
    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
    final int _cursorIndexOfCurrentPos = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPos");
    final int _cursorIndexOfCurrentAudioIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAudioIndex");
    final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
    final String _tmpBookId = _cursor.isNull(_cursorIndexOfBookId) ? null : _cursor.getString(_cursorIndexOfBookId);
    final Long _tmpCurrentPos = _cursor.isNull(_cursorIndexOfCurrentPos) ? null : _cursor.getLong(_cursorIndexOfCurrentPos);
    final Long _tmpCurrentAudioIndex = _cursor.isNull(_cursorIndexOfCurrentAudioIndex) ? null : _cursor.getLong(_cursorIndexOfCurrentAudioIndex);
    // Read with getLong and no NULL check, matching insert, which always binds updated.
    final long _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
    return new Bookmarked(_tmpBookId, _tmpCurrentPos, _tmpCurrentAudioIndex, _tmpUpdated);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
