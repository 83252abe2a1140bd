/*
 * Stores and reads Book rows in the book table through Room. Each public method runs its SQL on
 * Room's executor and completes the caller's Kotlin continuation. Writes run inside a transaction:
 * inserts use the shared insertion adapter, the download-state update uses a reusable shared
 * statement, and deletes compile a statement per call sized to the number of ids. Reads bind their
 * arguments into a pooled RoomSQLiteQuery and map each row with __entityBook, then close the
 * cursor and release the query. Genres travel as one JSON string through the converter field, and
 * a Book's Rating is flattened into seven columns.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.dravemex.book2.repository.model.Book;
import com.dravemex.book2.repository.model.Rating;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookDaoImpl implements BookDao {
  // Database shared by every method; all transactions and queries here begin and end on it.
  private final RoomDatabase __db;

  // Binds a Book into the 17-placeholder INSERT OR REPLACE, so a book that conflicts with an
  // existing row on a unique key replaces that row instead of failing.
  private final EntityInsertionAdapter<Book> __insertionAdapterOfBook;

  // The same instance converts genres to JSON in bind and back from JSON in __entityBook, so the
  // column round-trips through one converter.
  private final StringListConverter __stringListConverter = new StringListConverter();

  // Compiled once and reused; each caller acquires it, binds, runs it and releases it in a finally
  // block so the next caller can use it again.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBookDownloadState;

  public BookDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBook = new EntityInsertionAdapter<Book>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indexes used in bind: 1 is id, 6 is genres
        // as JSON, and 11 to 17 are the Rating fields.
        return "INSERT OR REPLACE INTO `book` (`id`,`title`,`author`,`image`,`description`,`genres`,`duration`,`downloadState`,`ebook`,`updated`,`total`,`value`,`star5`,`star4`,`star3`,`star2`,`star1`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Book value) {
        // Each nullable text property is bound as SQL NULL when absent, which keeps every value at
        // the index of its column.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getAuthor() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAuthor());
        }
        if (value.getImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImage());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        // Genres are stored as one JSON text; a null result from the converter becomes SQL NULL.
        final String _tmp = __stringListConverter.toJson(value.getGenres());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        // Duration is bound as a number with no null branch, so this column always receives a
        // value on insert.
        stmt.bindLong(7, value.getDuration());
        if (value.getDownloadState() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDownloadState());
        }
        if (value.getEbook() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getEbook());
        }
        if (value.getUpdated() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getUpdated());
        }
        // A null Rating writes NULL into all seven rating columns; __entityBook reverses this and
        // yields a null Rating only when all seven are NULL.
        final Rating _tmpRating = value.getRating();
        if(_tmpRating != null) {
          stmt.bindLong(11, _tmpRating.getTotal());
          stmt.bindDouble(12, _tmpRating.getValue());
          stmt.bindLong(13, _tmpRating.getStar5());
          stmt.bindLong(14, _tmpRating.getStar4());
          stmt.bindLong(15, _tmpRating.getStar3());
          stmt.bindLong(16, _tmpRating.getStar2());
          stmt.bindLong(17, _tmpRating.getStar1());
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
      }
    };
    this.__preparedStmtOfUpdateBookDownloadState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update book set downloadState = ? where id = ?";
        return _query;
      }
    };
  }

  // Resolves to the row id that insertAndReturnId reports. The transaction is marked successful
  // only after the insert returns, so if the insert throws, endTransaction rolls it back.
  @Override
  public Object insertBook(final Book book, final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfBook.insertAndReturnId(book);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Sets downloadState on the book with the given id; when no row matches, nothing changes and no
  // error is raised.
  @Override
  public Object updateBookDownloadState(final String id, final String state,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Parameter 1 is the new state and parameter 2 the id, matching "set downloadState = ?
        // where id = ?"; swapping them would write the id into downloadState.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBookDownloadState.acquire();
        int _argIndex = 1;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, state);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, id);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Runs after endTransaction even when the update throws, so the shared statement is
          // always handed back.
          __preparedStmtOfUpdateBookDownloadState.release(_stmt);
        }
      }
    }, continuation);
  }

  // Resolves to the matching Book, or null when no row has that id.
  @Override
  public Object getBookById(final String id, final Continuation<? super Book> continuation) {
    final String _sql = "SELECT * FROM book where id = ? limit 1";
    // The pooled query is bound here on the calling thread before the callable runs; it is
    // released in the callable's finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Book>() {
      @Override
      public Book call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Book _result;
          // With "limit 1" there is at most one row; moveToFirst returning false means no match,
          // and the result is null.
          if(_cursor.moveToFirst()) {
            _result = __entityBook(_cursor);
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

  // Returns up to limit books after skipping offset rows. The query has no ORDER BY, so pages
  // follow whatever row order SQLite produces. Example: limit 20 and offset 40 give the 41st to
  // 60th rows of that order.
  @Override
  public Object getBooks(final int limit, final int offset,
      final Continuation<? super List<Book>> continuation) {
    final String _sql = "select * from book limit ? offset ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Book>>() {
      @Override
      public List<Book> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized from the cursor's row count; an empty result gives an empty list,
          // not null.
          final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityBook(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Resolves to the number of rows removed. Example: ids ["a","b","c"] build "delete from book
  // where book.id in (?,?,?)" and bind "a", "b" and "c" at indexes 1 to 3. Ids with no matching
  // row add nothing to the count.
  @Override
  public Object deleteBooks(final List<String> ids,
      final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("delete from book where book.id in (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled on every call because the placeholder count depends on the list size, so one
        // shared statement cannot serve all calls.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          // Indexes start at 1 and advance once per element, null elements included, so every list
          // position keeps its own placeholder.
          _argIndex ++;
        }
        __db.beginTransaction();
        try {
          final java.lang.Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // count(*) always yields one row, so the zero branch below is only a fallback for an empty
  // cursor.
  @Override
  public Object countAll(final Continuation<? super Integer> continuation) {
    final String _sql = "select count(*) from book";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Builds a Book from the cursor's current row, so callers must move the cursor onto a row first.
  // Column indexes are looked up by name on every call, and a missing column throws.
  private Book __entityBook(Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
    final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
    final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadState");
    final int _cursorIndexOfEbook = CursorUtil.getColumnIndexOrThrow(_cursor, "ebook");
    final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
    final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
    final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
    final int _cursorIndexOfStar5 = CursorUtil.getColumnIndexOrThrow(_cursor, "star5");
    final int _cursorIndexOfStar4 = CursorUtil.getColumnIndexOrThrow(_cursor, "star4");
    final int _cursorIndexOfStar3 = CursorUtil.getColumnIndexOrThrow(_cursor, "star3");
    final int _cursorIndexOfStar2 = CursorUtil.getColumnIndexOrThrow(_cursor, "star2");
    final int _cursorIndexOfStar1 = CursorUtil.getColumnIndexOrThrow(_cursor, "star1");
    final Book _item;
    final String _tmpId;
    if (_cursor.isNull(_cursorIndexOfId)) {
      _tmpId = null;
    } else {
      _tmpId = _cursor.getString(_cursorIndexOfId);
    }
    final String _tmpTitle;
    if (_cursor.isNull(_cursorIndexOfTitle)) {
      _tmpTitle = null;
    } else {
      _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
    }
    final Rating _tmpRating;
    // A Rating is built when any of its seven columns is non-NULL; only an all-NULL set maps to a
    // null Rating, which mirrors how bind writes a null Rating.
    if (! (_cursor.isNull(_cursorIndexOfTotal) && _cursor.isNull(_cursorIndexOfValue) && _cursor.isNull(_cursorIndexOfStar5) && _cursor.isNull(_cursorIndexOfStar4) && _cursor.isNull(_cursorIndexOfStar3) && _cursor.isNull(_cursorIndexOfStar2) && _cursor.isNull(_cursorIndexOfStar1))) {
      _tmpRating = new Rating(_cursor.getInt(_cursorIndexOfTotal), _cursor.getDouble(_cursorIndexOfValue),
          _cursor.getInt(_cursorIndexOfStar5), _cursor.getInt(_cursorIndexOfStar4),
          _cursor.getInt(_cursorIndexOfStar3), _cursor.getInt(_cursorIndexOfStar2),
          _cursor.getInt(_cursorIndexOfStar1));
    } else {
      _tmpRating = null;
    }
    // The id and title go to the constructor; every other field is applied afterwards through a
    // setter.
    _item = new Book(_tmpId, _tmpTitle);
    final String _tmpAuthor;
    if (_cursor.isNull(_cursorIndexOfAuthor)) {
      _tmpAuthor = null;
    } else {
      _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
    }
    _item.setAuthor(_tmpAuthor);
    final String _tmpImage;
    if (_cursor.isNull(_cursorIndexOfImage)) {
      _tmpImage = null;
    } else {
      _tmpImage = _cursor.getString(_cursorIndexOfImage);
    }
    _item.setImage(_tmpImage);
    final String _tmpDescription;
    if (_cursor.isNull(_cursorIndexOfDescription)) {
      _tmpDescription = null;
    } else {
      _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
    }
    _item.setDescription(_tmpDescription);
    final String _tmp;
    if (_cursor.isNull(_cursorIndexOfGenres)) {
      _tmp = null;
    } else {
      _tmp = _cursor.getString(_cursorIndexOfGenres);
    }
    // The genres text, or null, goes back through the same converter that produced it in bind.
    _item.setGenres(__stringListConverter.fromJson(_tmp));
    // Read with no NULL check, matching bind, which always writes a number here.
    _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
    final String _tmpDownloadState;
    if (_cursor.isNull(_cursorIndexOfDownloadState)) {
      _tmpDownloadState = null;
    } else {
      _tmpDownloadState = _cursor.getString(_cursorIndexOfDownloadState);
    }
    _item.setDownloadState(_tmpDownloadState);
    final String _tmpEbook;
    if (_cursor.isNull(_cursorIndexOfEbook)) {
      _tmpEbook = null;
    } else {
      _tmpEbook = _cursor.getString(_cursorIndexOfEbook);
    }
    _item.setEbook(_tmpEbook);
    // Held as a boxed Long so that a NULL column stays null instead of becoming 0.
    final Long _tmpUpdated;
    if (_cursor.isNull(_cursorIndexOfUpdated)) {
      _tmpUpdated = null;
    } else {
      _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
    }
    _item.setUpdated(_tmpUpdated);
    _item.setRating(_tmpRating);
    return _item;
  }

  // Lists no converter classes to be supplied from outside; the converter used here is the
  // instance created in the field above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
