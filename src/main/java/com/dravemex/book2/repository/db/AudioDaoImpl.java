/*
 * Implements AudioDao on the audio table with Room. The constructor compiles the insert adapter
 * and five shared statements once. Every DAO method hands a Callable to CoroutinesRoom.execute,
 * which runs it on Room's executors and resumes the Kotlin continuation, so a method returns
 * either the result or the suspended marker. Writes go through executeUpdate inside a transaction,
 * counts go through queryCount, and rows become Audio objects through __entityAudio. Statements
 * are lent out per call and released in finally blocks.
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
import com.dravemex.book2.repository.model.Audio;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AudioDaoImpl implements AudioDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Audio> __insertionAdapterOfAudio;

  // Each shared statement is compiled once and lent to one caller at a time through acquire and
  // release, so concurrent calls do not bind over each other's arguments.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAudioPath;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAudioDownloadState;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByBookId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadState;

  public AudioDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudio = new EntityInsertionAdapter<Audio>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so 0 is never written as an id. OR REPLACE makes a
        // row that conflicts on a unique key replace the old row instead of failing. Placeholders
        // follow the column list, matching bind indexes 1 to 9.
        return "INSERT OR REPLACE INTO `audio` (`id`,`index`,`bookId`,`name`,`audio`,`reader`,`readerId`,`file`,`downloadState`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Audio value) {
        // id and index are primitives and are always bound; each nullable string field is bound as
        // NULL when absent.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getIndex());
        if (value.getBookId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBookId());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getAudio() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAudio());
        }
        if (value.getReader() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getReader());
        }
        if (value.getReaderId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReaderId());
        }
        if (value.getFile() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFile());
        }
        if (value.getDownloadState() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDownloadState());
        }
      }
    };
    this.__preparedStmtOfUpdateAudioPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // index is quoted with backticks because INDEX is an SQL keyword.
        final String _query = "update audio set file = ? where bookId = ? and `index`  = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAudioDownloadState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update audio set downloadState = ? where bookId = ? and `index`  = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from audio";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByBookId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from audio where bookId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Moves every row in one state to another, whatever its book.
        final String _query = "update audio set downloadState = ? where downloadState = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAudios(final List<Audio> audios,
      final Continuation<? super List<Long>> continuation) {
    // true runs the insert as a write transaction. The whole list goes in together; an exception
    // skips setTransactionSuccessful, so endTransaction rolls back and no row is kept.
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns one row id per Audio, in list order.
          List<Long> _result = __insertionAdapterOfAudio.insertAndReturnIdsList(audios);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateAudioPath(final String bookId, final int index, final String path,
      final Continuation<? super Integer> continuation) {
    // Arguments follow the placeholders: file, bookId, index; the Integer index is bound as a
    // long.
    return executeUpdate(__preparedStmtOfUpdateAudioPath, continuation, path, bookId, index);
  }

  @Override
  public Object updateAudioDownloadState(final String bookId, final int index, final String state,
      final Continuation<? super Integer> continuation) {
    return executeUpdate(__preparedStmtOfUpdateAudioDownloadState, continuation, state, bookId, index);
  }

  @Override
  public Object deleteAll(final Continuation<? super Integer> continuation) {
    // Removes every row; the result, like every executeUpdate result, is the number of rows
    // changed.
    return executeUpdate(__preparedStmtOfDeleteAll, continuation);
  }

  @Override
  public Object deleteByBookId(final String bookId,
      final Continuation<? super Integer> continuation) {
    return executeUpdate(__preparedStmtOfDeleteByBookId, continuation, bookId);
  }

  @Override
  public Object updateDownloadState(final String oldState, final String state,
      final Continuation<? super Integer> continuation) {
    // Example: updateDownloadState(oldState = "A", state = "B") binds "B" to the SET and "A" to
    // the WHERE, so only rows still in A become B.
    return executeUpdate(__preparedStmtOfUpdateDownloadState, continuation, state, oldState);
  }

  @Override
  public Object getAudiosByBookId(final String bookId,
      final Continuation<? super List<Audio>> continuation) {
    // The list comes back sorted by index, lowest first; no matching row gives an empty list.
    final String _sql = "SELECT * FROM audio where bookId = ? order by `index` asc ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null bookId is bound as NULL, and bookId = NULL is never true in SQL, so the result is
    // then empty.
    if (bookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookId);
    }
    // Cancelling the calling coroutine cancels this signal, and with it the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Audio>>() {
      @Override
      public List<Audio> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Sized to the row count so the list does not grow while rows are read.
          final List<Audio> _result = new ArrayList<Audio>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityAudio(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the query object to Room's pool, so _statement must not be used after this
          // call.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAudio(final String bookId, final int index,
      final Continuation<? super Audio> continuation) {
    final String _sql = "SELECT * FROM audio where bookId = ? and `index`  = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (bookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, index);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Audio>() {
      @Override
      public Audio call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Audio _result;
          // limit 1 gives at most one row; no match gives null.
          if(_cursor.moveToFirst()) {
            _result = __entityAudio(_cursor);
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
  public Object countAll(final Continuation<? super Integer> continuation) {
    // A fresh query with no arguments; queryCount releases it after one run.
    return queryCount(RoomSQLiteQuery.acquire("select count(*) from audio", 0), continuation);
  }

  @Override
  public Object countByBookId(final String bookId,
      final Continuation<? super Integer> continuation) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select count(*) from audio where bookId = ?", 1);
    // A null bookId matches no row, so the count is then 0.
    if (bookId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, bookId);
    }
    return queryCount(_statement, continuation);
  }

  // Takes ownership of the bound statement and releases it after one run, so each caller must
  // acquire a new statement.
  private Object queryCount(final RoomSQLiteQuery _statement,
      final Continuation<? super Integer> continuation) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            // count(*) always yields one row, so the 0 branch only guards an empty cursor.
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

  /**
   * Binds the arguments in order: null as NULL, Integer as a long, anything else as a string.
   */
  private Object executeUpdate(final SharedSQLiteStatement _preparedStmt,
      final Continuation<? super Integer> continuation, final Object... args) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = _preparedStmt.acquire();
        for (int _i = 0; _i < args.length; _i++) {
          final int _argIndex = _i + 1;
          // Only null, Integer and String may be passed, since any other type fails the String
          // cast. Example: updateAudioPath passes (path, bookId, 3), bound as string, string,
          // long.
          if (args[_i] == null) {
            _stmt.bindNull(_argIndex);
          } else if (args[_i] instanceof Integer) {
            _stmt.bindLong(_argIndex, (Integer) args[_i]);
          } else {
            _stmt.bindString(_argIndex, (String) args[_i]);
          }
        }
        // Binding happens before the transaction starts; the result is the number of rows updated
        // or deleted.
        __db.beginTransaction();
        try {
          final java.lang.Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          // Released after the transaction ends, also on failure, so the shared statement can be
          // acquired again.
          _preparedStmt.release(_stmt);
        }
      }
    }, continuation);
  }

  private Audio __entityAudio(Cursor _cursor) {
    // Columns are found by name, so the column order of SELECT * does not matter; a missing column
    // throws IllegalArgumentException.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "audio");
    final int _cursorIndexOfReader = CursorUtil.getColumnIndexOrThrow(_cursor, "reader");
    final int _cursorIndexOfReaderId = CursorUtil.getColumnIndexOrThrow(_cursor, "readerId");
    final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
    final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadState");
    final Audio _item;
    final long _tmpId = _cursor.getLong(_cursorIndexOfId);
    final int _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
    final String _tmpBookId = _cursor.isNull(_cursorIndexOfBookId) ? null : _cursor.getString(_cursorIndexOfBookId);
    final String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
    final String _tmpAudio = _cursor.isNull(_cursorIndexOfAudio) ? null : _cursor.getString(_cursorIndexOfAudio);
    // The constructor takes only id, index, bookId, name and audio; the other four columns are set
    // through setters.
    _item = new Audio(_tmpId, _tmpIndex, _tmpBookId, _tmpName, _tmpAudio);
    _item.setReader(_cursor.isNull(_cursorIndexOfReader) ? null : _cursor.getString(_cursorIndexOfReader));
    _item.setReaderId(_cursor.isNull(_cursorIndexOfReaderId) ? null : _cursor.getString(_cursorIndexOfReaderId));
    _item.setFile(_cursor.isNull(_cursorIndexOfFile) ? null : _cursor.getString(_cursorIndexOfFile));
    _item.setDownloadState(_cursor.isNull(_cursorIndexOfDownloadState) ? null : _cursor.getString(_cursorIndexOfDownloadState));
    return _item;
  }

  // Returns an immutable empty list on every call.
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }
}
