/*
 * Manages the download queue held in the download table, with rows grouped by parentId and told
 * apart within a group by subId. Rows are added by insertDownload, moved between states by
 * updateDownloadState and resetDownloads, and removed one at a time or per parentId. Readers take
 * the lowest id as the next row or page through the rows in id order. Single-row reads share
 * queryFirst, bound updates and deletes share executeUpdateDelete, and every read maps rows with
 * __entityDownloadItem.
 */
package com.dravemex.book2.repository.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.dravemex.book2.repository.model.DownloadItem;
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
import kotlin.coroutines.Continuation;

/**
 * DownloadDao carries no Room annotations, so the SQL lives here. The queue is the download
 * table in id order; a row leaves it when its download is done or removed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDaoImpl implements DownloadDao {
  private final RoomDatabase __db;

  // Insertion uses INSERT OR ABORT, so a row that clashes with an existing one on a unique key
  // throws instead of replacing it.
  private final EntityInsertionAdapter<DownloadItem> __insertionAdapterOfDownloadItem;

  // Deletes by id only; the other fields of the item passed in are ignored.
  private final EntityDeletionOrUpdateAdapter<DownloadItem> __deletionAdapterOfDownloadItem;

  // Sets state and downloadId together on the single row with the given id.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadState;

  // Removes every row that shares one parentId in a single statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDownloadsByParentId;

  // Has no WHERE clause, so each run changes every row in the table.
  private final SharedSQLiteStatement __preparedStmtOfResetDownloads;

  public DownloadDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadItem = new EntityInsertionAdapter<DownloadItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the id, which
        // insertAndReturnId then returns; any non-zero id is inserted as given.
        return "INSERT OR ABORT INTO `download` (`id`,`parentId`,`subId`,`name`,`title`,`url`,`file`,`state`,`type`,`updated`,`downloadId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadItem value) {
        stmt.bindLong(1, value.getId());
        // Text fields go through bindString, which writes NULL for a null value.
        bindString(stmt, 2, value.getParentId());
        bindString(stmt, 3, value.getSubId());
        bindString(stmt, 4, value.getName());
        bindString(stmt, 5, value.getTitle());
        bindString(stmt, 6, value.getUrl());
        bindString(stmt, 7, value.getFile());
        bindString(stmt, 8, value.getState());
        bindString(stmt, 9, value.getType());
        if (value.getUpdated() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getUpdated());
        }
        if (value.getDownloadId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getDownloadId());
        }
      }
    };
    this.__deletionAdapterOfDownloadItem = new EntityDeletionOrUpdateAdapter<DownloadItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateDownloadState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE download SET state = ?, downloadId = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDownloadsByParentId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download WHERE parentId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetDownloads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE download SET state = ?, downloadId = NULL";
        return _query;
      }
    };
  }

  // Takes a SupportSQLiteProgram so that one helper binds both compiled statements and pooled
  // RoomSQLiteQuery objects.
  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  // Resolves to the new row id. A conflict aborts the insert and throws; setTransactionSuccessful
  // is then never reached, so endTransaction rolls back.
  @Override
  public Object insertDownload(final DownloadItem download,
      final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfDownloadItem.insertAndReturnId(download);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Resolves to the number of rows removed: 1 when a row with that id existed, otherwise 0.
  @Override
  public Object deleteDownload(final DownloadItem download,
      final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          _total +=__deletionAdapterOfDownloadItem.handle(download);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Stores the item's state and the downloadId it was started with.
   */
  @Override
  public Object updateDownloadState(final Long id, final String state, final long downloadId,
      final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadState.acquire();
        // Example: id 7, state S and downloadId 42 run "UPDATE download SET state = S, downloadId
        // = 42 WHERE id = 7". A null id binds NULL, and because "id = NULL" never matches, no row
        // changes.
        bindString(_stmt, 1, state);
        _stmt.bindLong(2, downloadId);
        if (id == null) {
          _stmt.bindNull(3);
        } else {
          _stmt.bindLong(3, id);
        }
        return executeUpdateDelete(__preparedStmtOfUpdateDownloadState, _stmt);
      }
    }, continuation);
  }

  // Resolves to how many rows under that parentId were removed, which is 0 if it had none.
  @Override
  public Object deleteDownloadsByParentId(final String parentId,
      final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDownloadsByParentId.acquire();
        bindString(_stmt, 1, parentId);
        return executeUpdateDelete(__preparedStmtOfDeleteDownloadsByParentId, _stmt);
      }
    }, continuation);
  }

  /**
   * Puts every queued row back to the given state with no downloadId, so a new worker run starts
   * them again.
   */
  @Override
  public Object resetDownloads(final String state,
      final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetDownloads.acquire();
        // Only the state is bound; downloadId is cleared to NULL in the SQL itself. Example: with
        // three rows, all three get state S and the result is 3.
        bindString(_stmt, 1, state);
        return executeUpdateDelete(__preparedStmtOfResetDownloads, _stmt);
      }
    }, continuation);
  }

  // Shared write path that runs the already-bound statement in its own transaction and returns the
  // affected row count. The statement is released after endTransaction inside the finally block,
  // so it is handed back even when execution throws.
  private Integer executeUpdateDelete(SharedSQLiteStatement _preparedStmt,
      SupportSQLiteStatement _stmt) {
    __db.beginTransaction();
    try {
      final java.lang.Integer _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      _preparedStmt.release(_stmt);
    }
  }

  /**
   * The first row under this book, or null when none is left.
   */
  @Override
  public Object getDownloadItemByParentId(final String parentId,
      final Continuation<? super DownloadItem> continuation) {
    // The query has no ORDER BY, so when several rows share the parentId, SQLite decides which one
    // is returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM download WHERE parentId = ? LIMIT 1", 1);
    bindString(_statement, 1, parentId);
    return queryFirst(_statement, continuation);
  }

  /**
   * The row for this book (parentId) and chapter (subId), or null.
   */
  @Override
  public Object getDownloadItemByParentIdAndSubId(final String parentId, final String subId,
      final Continuation<? super DownloadItem> continuation) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM download WHERE parentId = ? AND subId = ? LIMIT 1", 2);
    bindString(_statement, 1, parentId);
    bindString(_statement, 2, subId);
    return queryFirst(_statement, continuation);
  }

  @Override
  public Object getNextDownloadItem(final Continuation<? super DownloadItem> continuation) {
    // Returns the row with the smallest id, or null when the table is empty.
    return queryFirst(RoomSQLiteQuery.acquire("SELECT * FROM download ORDER BY id LIMIT 1", 0), continuation);
  }

  // Runs a bound single-row query and maps its first row, or resolves to null. It takes ownership
  // of the statement and releases it after the cursor closes, so callers must not release or reuse
  // it.
  private Object queryFirst(final RoomSQLiteQuery _statement,
      final Continuation<? super DownloadItem> continuation) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadItem>() {
      @Override
      public DownloadItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final DownloadItem _result;
          if(_cursor.moveToFirst()) {
            _result = __entityDownloadItem(_cursor);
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

  @Override
  public Object getDownloadPage(final int page, final int pageSize,
      final Continuation<? super List<DownloadItem>> continuation) {
    final String _sql = "SELECT * FROM download ORDER BY id LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, pageSize);
    // The offset is computed as a long and pages start at 0. Example: page 2 with pageSize 20
    // gives LIMIT 20 OFFSET 40, and a product such as 100000 × 50000 stays exact instead of
    // overflowing int.
    _statement.bindLong(2, (long) page * pageSize);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadItem>>() {
      @Override
      public List<DownloadItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An offset past the last row yields an empty list.
          final List<DownloadItem> _result = new ArrayList<DownloadItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityDownloadItem(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object countDownloads(final Continuation<? super Integer> continuation) {
    // COUNT(*) yields exactly one row, so the zero branch is only a fallback.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM download", 0);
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

  // Maps the cursor's current row: text columns and the two Long columns turn NULL into null,
  // while id is read as a primitive long.
  private DownloadItem __entityDownloadItem(Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
    final int _cursorIndexOfSubId = CursorUtil.getColumnIndexOrThrow(_cursor, "subId");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
    final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
    final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
    // The id goes to the constructor; the other ten fields are applied through setters.
    final DownloadItem _item = new DownloadItem(_cursor.getLong(_cursorIndexOfId));
    _item.setParentId(_cursor.isNull(_cursorIndexOfParentId) ? null : _cursor.getString(_cursorIndexOfParentId));
    _item.setSubId(_cursor.isNull(_cursorIndexOfSubId) ? null : _cursor.getString(_cursorIndexOfSubId));
    _item.setName(_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName));
    _item.setTitle(_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle));
    _item.setUrl(_cursor.isNull(_cursorIndexOfUrl) ? null : _cursor.getString(_cursorIndexOfUrl));
    _item.setFile(_cursor.isNull(_cursorIndexOfFile) ? null : _cursor.getString(_cursorIndexOfFile));
    _item.setState(_cursor.isNull(_cursorIndexOfState) ? null : _cursor.getString(_cursorIndexOfState));
    _item.setType(_cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType));
    _item.setUpdated(_cursor.isNull(_cursorIndexOfUpdated) ? null : _cursor.getLong(_cursorIndexOfUpdated));
    _item.setDownloadId(_cursor.isNull(_cursorIndexOfDownloadId) ? null : _cursor.getLong(_cursorIndexOfDownloadId));
    return _item;
  }

  // Returns an empty list of classes, which cannot be modified.
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }
}
