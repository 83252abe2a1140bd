/*
 * Implements the app's Room database: it defines the SQLite schema for five tables (book, audio,
 * download, data_cache and bookmarked), checks an existing file against that schema, and hands out
 * one lazily built DAO per table group. createOpenHelper wires a RoomOpenHelper delegate whose
 * hooks create, drop, validate and open the database, then builds the SQLite helper from the
 * caller's configuration. createInvalidationTracker names the same five tables so change
 * notifications cover them, and clearAllTables empties them inside one transaction. The DAO
 * getters pass this instance to each DAO they build and cache the result in a volatile field.
 */
package com.dravemex.book2.repository.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every hook overridden here works from the same five-table list written out by hand, so a table
 * added in one place must also be added to createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, or the methods disagree about the schema.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is filled on first request by its getter; volatile lets the
   * getter's unlocked fast-path read see an instance published by another thread's synchronized
   * block.
   */
  private volatile AudioDao audioDao;

  private volatile BookDao bookDao;

  private volatile DownloadDao downloadDao;

  private volatile BookmarkDao bookmarkDao;

  private volatile DataCacheDao dataCacheDao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate is given schema version 1, and the first string after it is the identity hash,
    // which must equal the value inserted into room_master_table in createAllTables, since a
    // stored hash that differs from it is treated as a schema mismatch.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Runs only when the file has no tables yet, and IF NOT EXISTS keeps a repeated call from
        // failing; each column's type and NOT NULL flag must match the TableInfo built in
        // onValidateSchema, or validation rejects the file this method just created.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `book` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `image` TEXT, `description` TEXT, `genres` TEXT, `duration` INTEGER NOT NULL, `downloadState` TEXT, `ebook` TEXT, `updated` INTEGER, `total` INTEGER, `value` REAL, `star5` INTEGER, `star4` INTEGER, `star3` INTEGER, `star2` INTEGER, `star1` INTEGER, PRIMARY KEY(`id`))");
        // audio and download use INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns ids and
        // never reuses those of deleted rows; book, data_cache and bookmarked are instead keyed by
        // a TEXT value the caller supplies.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `index` INTEGER NOT NULL, `bookId` TEXT, `name` TEXT, `audio` TEXT, `reader` TEXT, `readerId` TEXT, `file` TEXT, `downloadState` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentId` TEXT NOT NULL, `subId` TEXT NOT NULL, `name` TEXT, `title` TEXT, `url` TEXT, `file` TEXT, `state` TEXT, `type` TEXT, `updated` INTEGER, `downloadId` INTEGER)");
        // The primary key on type allows one row per type value, so a second plain insert with the
        // same type fails on the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `data_cache` (`type` TEXT NOT NULL, `data` TEXT, PRIMARY KEY(`type`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bookmarked` (`bookId` TEXT NOT NULL, `currentPos` INTEGER, `currentAudioIndex` INTEGER, `updated` INTEGER NOT NULL, PRIMARY KEY(`bookId`))");
        // room_master_table keeps the identity hash in a single row with the fixed id 42; INSERT
        // OR REPLACE overwrites that row instead of adding another.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a509f08c2ac452a9295d1d0928ddbb13')");
      }

      @Override
      public void dropAllTables(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Only the five entity tables are dropped, leaving room_master_table in place; callbacks
        // hear onDestructiveMigration only after all five drops, so they see the emptied schema.
        _db.execSQL("DROP TABLE IF EXISTS `book`");
        _db.execSQL("DROP TABLE IF EXISTS `audio`");
        _db.execSQL("DROP TABLE IF EXISTS `download`");
        _db.execSQL("DROP TABLE IF EXISTS `data_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `bookmarked`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // onCreate runs no SQL of its own and only forwards to the registered callbacks;
        // mCallbacks may be null when none were added, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the invalidation tracker is initialised and before
        // callbacks run, so both reach the open database through this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Clears any FTS sync triggers before migration steps run; onPostMigrate restores nothing
        // afterwards, and no table in createAllTables is created as FTS.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Builds the expected TableInfo for each table and compares it with what TableInfo.read
        // finds in the file; the first table that differs returns a failed result whose message
        // shows both forms, and later tables are not checked. Column arguments are name, SQL type,
        // NOT NULL flag, primary-key position and default value, so id here is TEXT, NOT NULL, key
        // position 1, no default, matching PRIMARY KEY(`id`).
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsBook = new HashMap<String, androidx.room.util.TableInfo.Column>(17);
        _columnsBook.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsBook.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsBook.put("author", new androidx.room.util.TableInfo.Column("author", "TEXT", false, 0, null, 1));
        _columnsBook.put("image", new androidx.room.util.TableInfo.Column("image", "TEXT", false, 0, null, 1));
        _columnsBook.put("description", new androidx.room.util.TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsBook.put("genres", new androidx.room.util.TableInfo.Column("genres", "TEXT", false, 0, null, 1));
        // duration is the only book column besides id and title marked NOT NULL, matching
        // `duration` INTEGER NOT NULL; changing either side alone makes validation fail.
        _columnsBook.put("duration", new androidx.room.util.TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsBook.put("downloadState", new androidx.room.util.TableInfo.Column("downloadState", "TEXT", false, 0, null, 1));
        _columnsBook.put("ebook", new androidx.room.util.TableInfo.Column("ebook", "TEXT", false, 0, null, 1));
        _columnsBook.put("updated", new androidx.room.util.TableInfo.Column("updated", "INTEGER", false, 0, null, 1));
        _columnsBook.put("total", new androidx.room.util.TableInfo.Column("total", "INTEGER", false, 0, null, 1));
        _columnsBook.put("value", new androidx.room.util.TableInfo.Column("value", "REAL", false, 0, null, 1));
        _columnsBook.put("star5", new androidx.room.util.TableInfo.Column("star5", "INTEGER", false, 0, null, 1));
        _columnsBook.put("star4", new androidx.room.util.TableInfo.Column("star4", "INTEGER", false, 0, null, 1));
        _columnsBook.put("star3", new androidx.room.util.TableInfo.Column("star3", "INTEGER", false, 0, null, 1));
        _columnsBook.put("star2", new androidx.room.util.TableInfo.Column("star2", "INTEGER", false, 0, null, 1));
        _columnsBook.put("star1", new androidx.room.util.TableInfo.Column("star1", "INTEGER", false, 0, null, 1));
        // Neither foreign keys nor indices are declared for any table, so each expected set is
        // empty.
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysBook = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesBook = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoBook = new androidx.room.util.TableInfo("book", _columnsBook, _foreignKeysBook, _indicesBook);
        final androidx.room.util.TableInfo _existingBook = androidx.room.util.TableInfo.read(_db, "book");
        // A mismatch returns at once with the entity's model class in the message, so a failure
        // names the first table that differs.
        if (! _infoBook.equals(_existingBook)) {
          return new RoomOpenHelper.ValidationResult(false, "book(com.dravemex.book2.repository.model.Book).\n"
                  + " Expected:\n" + _infoBook + "\n"
                  + " Found:\n" + _existingBook);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAudio = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        // audio's id is expected as INTEGER NOT NULL at key position 1, like the autoincrement
        // column, and index is its only other NOT NULL column.
        _columnsAudio.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAudio.put("index", new androidx.room.util.TableInfo.Column("index", "INTEGER", true, 0, null, 1));
        _columnsAudio.put("bookId", new androidx.room.util.TableInfo.Column("bookId", "TEXT", false, 0, null, 1));
        _columnsAudio.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsAudio.put("audio", new androidx.room.util.TableInfo.Column("audio", "TEXT", false, 0, null, 1));
        _columnsAudio.put("reader", new androidx.room.util.TableInfo.Column("reader", "TEXT", false, 0, null, 1));
        _columnsAudio.put("readerId", new androidx.room.util.TableInfo.Column("readerId", "TEXT", false, 0, null, 1));
        _columnsAudio.put("file", new androidx.room.util.TableInfo.Column("file", "TEXT", false, 0, null, 1));
        _columnsAudio.put("downloadState", new androidx.room.util.TableInfo.Column("downloadState", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysAudio = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAudio = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoAudio = new androidx.room.util.TableInfo("audio", _columnsAudio, _foreignKeysAudio, _indicesAudio);
        final androidx.room.util.TableInfo _existingAudio = androidx.room.util.TableInfo.read(_db, "audio");
        if (! _infoAudio.equals(_existingAudio)) {
          return new RoomOpenHelper.ValidationResult(false, "audio(com.dravemex.book2.repository.model.Audio).\n"
                  + " Expected:\n" + _infoAudio + "\n"
                  + " Found:\n" + _existingAudio);
        }
        // Besides id, parentId and subId are the only download columns marked NOT NULL, matching
        // the CREATE statement.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsDownload = new HashMap<String, androidx.room.util.TableInfo.Column>(11);
        _columnsDownload.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDownload.put("parentId", new androidx.room.util.TableInfo.Column("parentId", "TEXT", true, 0, null, 1));
        _columnsDownload.put("subId", new androidx.room.util.TableInfo.Column("subId", "TEXT", true, 0, null, 1));
        _columnsDownload.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsDownload.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsDownload.put("url", new androidx.room.util.TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsDownload.put("file", new androidx.room.util.TableInfo.Column("file", "TEXT", false, 0, null, 1));
        _columnsDownload.put("state", new androidx.room.util.TableInfo.Column("state", "TEXT", false, 0, null, 1));
        _columnsDownload.put("type", new androidx.room.util.TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsDownload.put("updated", new androidx.room.util.TableInfo.Column("updated", "INTEGER", false, 0, null, 1));
        _columnsDownload.put("downloadId", new androidx.room.util.TableInfo.Column("downloadId", "INTEGER", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysDownload = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesDownload = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoDownload = new androidx.room.util.TableInfo("download", _columnsDownload, _foreignKeysDownload, _indicesDownload);
        final androidx.room.util.TableInfo _existingDownload = androidx.room.util.TableInfo.read(_db, "download");
        if (! _infoDownload.equals(_existingDownload)) {
          return new RoomOpenHelper.ValidationResult(false, "download(com.dravemex.book2.repository.model.DownloadItem).\n"
                  + " Expected:\n" + _infoDownload + "\n"
                  + " Found:\n" + _existingDownload);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsDataCache = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsDataCache.put("type", new androidx.room.util.TableInfo.Column("type", "TEXT", true, 1, null, 1));
        _columnsDataCache.put("data", new androidx.room.util.TableInfo.Column("data", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysDataCache = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesDataCache = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoDataCache = new androidx.room.util.TableInfo("data_cache", _columnsDataCache, _foreignKeysDataCache, _indicesDataCache);
        final androidx.room.util.TableInfo _existingDataCache = androidx.room.util.TableInfo.read(_db, "data_cache");
        if (! _infoDataCache.equals(_existingDataCache)) {
          return new RoomOpenHelper.ValidationResult(false, "data_cache(com.dravemex.book2.repository.model.DataCache).\n"
                  + " Expected:\n" + _infoDataCache + "\n"
                  + " Found:\n" + _existingDataCache);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsBookmarked = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        // bookmarked is keyed by bookId; updated is required, while currentPos and
        // currentAudioIndex may be null.
        _columnsBookmarked.put("bookId", new androidx.room.util.TableInfo.Column("bookId", "TEXT", true, 1, null, 1));
        _columnsBookmarked.put("currentPos", new androidx.room.util.TableInfo.Column("currentPos", "INTEGER", false, 0, null, 1));
        _columnsBookmarked.put("currentAudioIndex", new androidx.room.util.TableInfo.Column("currentAudioIndex", "INTEGER", false, 0, null, 1));
        _columnsBookmarked.put("updated", new androidx.room.util.TableInfo.Column("updated", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysBookmarked = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesBookmarked = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoBookmarked = new androidx.room.util.TableInfo("bookmarked", _columnsBookmarked, _foreignKeysBookmarked, _indicesBookmarked);
        final androidx.room.util.TableInfo _existingBookmarked = androidx.room.util.TableInfo.read(_db, "bookmarked");
        if (! _infoBookmarked.equals(_existingBookmarked)) {
          return new RoomOpenHelper.ValidationResult(false, "bookmarked(com.dravemex.book2.repository.model.Bookmarked).\n"
                  + " Expected:\n" + _infoBookmarked + "\n"
                  + " Found:\n" + _existingBookmarked);
        }
        // Reached only when all five tables matched their expected TableInfo.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a509f08c2ac452a9295d1d0928ddbb13", "7afee6b008cf6194499b4abaf763eb31");
    // The SQLite helper takes its context and file name from the Room configuration and uses the
    // RoomOpenHelper as its callback, so every create, open and migrate event on the file passes
    // through the delegate hooks above.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _builder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _builder.name(config.name);
    _builder.callback(_openCallback);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _builder.build();
    // The factory carried in the configuration chooses the concrete helper; this method only
    // supplies the configuration it is built from.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no FTS shadow tables and no views, both maps are empty, and the tracker watches exactly
    // the five tables named after them.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "book","audio","download","data_cache","bookmarked");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread because it deletes every row and may VACUUM the whole
    // file.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so if any statement throws,
      // setTransactionSuccessful is skipped and endTransaction rolls every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `book`");
      _db.execSQL("DELETE FROM `audio`");
      _db.execSQL("DELETE FROM `download`");
      _db.execSQL("DELETE FROM `data_cache`");
      _db.execSQL("DELETE FROM `bookmarked`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs on success and failure alike: the FULL checkpoint copies
      // write-ahead-log contents into the main file, and VACUUM then rebuilds it; VACUUM is
      // skipped while the connection is still inside an outer transaction, where SQLite would
      // reject it.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AudioDao getAudioDao() {
    // The unlocked read returns the cached DAO once it exists; the locked re-check means two
    // threads racing on first use build only one AudioDaoImpl.
    if (audioDao != null) {
      return audioDao;
    } else {
      synchronized(this) {
        if(audioDao == null) {
          audioDao = new AudioDaoImpl(this);
        }
        return audioDao;
      }
    }
  }

  @Override
  public BookDao getBookDao() {
    // Same double-checked creation as getAudioDao, caching a BookDaoImpl.
    if (bookDao != null) {
      return bookDao;
    } else {
      synchronized(this) {
        if(bookDao == null) {
          bookDao = new BookDaoImpl(this);
        }
        return bookDao;
      }
    }
  }

  @Override
  public DownloadDao getDownloadDao() {
    // Same double-checked creation, caching a DownloadDaoImpl.
    if (downloadDao != null) {
      return downloadDao;
    } else {
      synchronized(this) {
        if(downloadDao == null) {
          downloadDao = new DownloadDaoImpl(this);
        }
        return downloadDao;
      }
    }
  }

  @Override
  public BookmarkDao getBookmarkDao() {
    if (bookmarkDao != null) {
      return bookmarkDao;
    } else {
      synchronized(this) {
        if(bookmarkDao == null) {
          // The bookmarkDao field holds a BookmarkedDaoImpl, the same class that supplies the
          // BookmarkDao entry in getRequiredTypeConverters.
          bookmarkDao = new BookmarkedDaoImpl(this);
        }
        return bookmarkDao;
      }
    }
  }

  @Override
  public DataCacheDao getDataCacheDao() {
    if (dataCacheDao != null) {
      return dataCacheDao;
    } else {
      synchronized(this) {
        if(dataCacheDao == null) {
          // Same double-checked creation, caching a DataCacheDaoImpl.
          dataCacheDao = new DataCacheDaoImpl(this);
        }
        return dataCacheDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Keys are the DAO interfaces, not the implementation classes, and each value is the list of
    // converter classes that implementation reports; AudioDao and DownloadDao report empty lists,
    // while the other three ask their Impl class.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BookDao.class, BookDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AudioDao.class, AudioDaoImpl.emptyClassList());
    _typeConvertersMap.put(DownloadDao.class, DownloadDaoImpl.emptyClassList());
    _typeConvertersMap.put(DataCacheDao.class, DataCacheDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(BookmarkDao.class, BookmarkedDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
