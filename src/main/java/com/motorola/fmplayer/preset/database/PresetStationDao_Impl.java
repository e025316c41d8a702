/*
 * Implements PresetStationDao on a Room RoomDatabase for the preset_stations table, whose rows
 * hold frequency, name, preset_id and tune_count. Writes go through one insertion adapter or four
 * shared statements built once in the constructor; each write binds its arguments, runs inside a
 * transaction and then releases the statement in a finally block. Reads acquire a RoomSQLiteQuery,
 * copy the cursor rows into PresetStationEntity objects, then close the cursor and release the
 * query. findAllByPresetIdStream returns LiveData instead, which reruns its query whenever the
 * invalidation tracker reports a change to preset_stations.
 */
package com.motorola.fmplayer.preset.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PresetStationDao_Impl implements PresetStationDao {
  // The database that every adapter, shared statement and query in this class runs against; its
  // transaction calls wrap each write.
  private final RoomDatabase __db;

  // Because the insert uses OR REPLACE, a row that breaks a unique or primary key constraint is
  // deleted and replaced, so saving the same station twice overwrites it rather than failing.
  private final EntityInsertionAdapter<PresetStationEntity> __insertionAdapterOfPresetStationEntity;

  // Shared statements compile their SQL once and hand it out through acquire; each acquire below
  // is paired with a release in a finally block, so an exception cannot keep the statement checked
  // out.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFrequencyAndPresetId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByPresetId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStationsPresetByPresetId;

  private final SharedSQLiteStatement __preparedStmtOfSetStationCount;

  public PresetStationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPresetStationEntity = new EntityInsertionAdapter<PresetStationEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes used in bind: 1 frequency, 2 name, 3
        // preset_id, 4 tune_count.
        return "INSERT OR REPLACE INTO `preset_stations` (`frequency`,`name`,`preset_id`,`tune_count`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PresetStationEntity value) {
        stmt.bindLong(1, value.getFrequency());
        // name is the only column that may be null here, so it is bound as SQL NULL explicitly
        // rather than passed to bindString.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getPresetId());
        stmt.bindLong(4, value.getTuneCount());
      }
    };
    this.__preparedStmtOfDeleteByFrequencyAndPresetId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM preset_stations WHERE frequency = ? AND preset_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllByPresetId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM preset_stations WHERE preset_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStationsPresetByPresetId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new id is placeholder 1 and the old id is placeholder 2, the reverse of the method's
        // parameter order.
        final String _query = "UPDATE preset_stations SET preset_id = ? WHERE preset_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetStationCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // tune_count is the first placeholder, ahead of the two WHERE keys, which does not match
        // setStationCount's parameter order.
        final String _query = "UPDATE preset_stations SET tune_count = ? WHERE frequency = ? AND preset_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Long save(final PresetStationEntity station) {
    // Room throws here if the caller is inside a coroutine-based transaction, because this
    // blocking call would run outside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the SQLite row id of the written row; after a REPLACE it is the id
      // of the newly written row.
      final Long _result = __insertionAdapterOfPresetStationEntity.insertAndReturnId(station);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long[] saveAll(final List<PresetStationEntity> stations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned ids follow the order of the stations list, one per element, and the whole
      // batch commits or rolls back together.
      final Long[] _result = __insertionAdapterOfPresetStationEntity.insertAndReturnIdsArrayBox(stations);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByFrequencyAndPresetId(final int frequency, final long preset_id) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction starts; the statement is held until the finally
    // block releases it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFrequencyAndPresetId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, frequency);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, preset_id);
    __db.beginTransaction();
    try {
      // Returns the count of deleted rows, so 0 means no station matched that frequency and
      // preset.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFrequencyAndPresetId.release(_stmt);
    }
  }

  @Override
  public int deleteAllByPresetId(final long preset_id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByPresetId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, preset_id);
    __db.beginTransaction();
    try {
      // Removes every station of one preset and returns how many were removed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllByPresetId.release(_stmt);
    }
  }

  // Moves all stations from one preset to another, for example old 3 and new 7 runs SET preset_id
  // = 7 WHERE preset_id = 3; the affected-row count is discarded.
  @Override
  public void updateStationsPresetByPresetId(final long old_preset_id, final long new_preset_id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStationsPresetByPresetId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, new_preset_id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, old_preset_id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStationsPresetByPresetId.release(_stmt);
    }
  }

  // Overwrites tune_count rather than incrementing it; setStationCount(10, 5, 2) runs SET
  // tune_count = 5 WHERE frequency = 10 AND preset_id = 2 and returns 1 if that row exists, else
  // 0.
  @Override
  public int setStationCount(final int frequency, final int tuneCount, final long preset_id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetStationCount.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, tuneCount);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, frequency);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, preset_id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetStationCount.release(_stmt);
    }
  }

  @Override
  public List<PresetStationEntity> getAll() {
    final String _sql = "SELECT * FROM preset_stations";
    // RoomSQLiteQuery instances come from a pool sized by argument count, here 0, so each one must
    // be released after use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, and the lookup throws if the
      // table lacks a column, so a schema rename fails at once instead of yielding wrong data.
      final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_id");
      final int _cursorIndexOfTuneCount = CursorUtil.getColumnIndexOrThrow(_cursor, "tune_count");
      // The list is presized to the cursor's row count; an empty table gives an empty list, never
      // null.
      final List<PresetStationEntity> _result = new ArrayList<PresetStationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpPresetId;
        _tmpPresetId = _cursor.getLong(_cursorIndexOfPresetId);
        final int _tmpTuneCount;
        _tmpTuneCount = _cursor.getInt(_cursorIndexOfTuneCount);
        final PresetStationEntity _item;
        _item = new PresetStationEntity(_tmpFrequency,_tmpName,_tmpPresetId,_tmpTuneCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, and both happen even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PresetStationEntity findByFrequencyAndPresetId(final int frequency, final long preset_id) {
    // Looks up one station by both keys; only the first row is read, and null is returned when
    // none matches.
    final String _sql = "SELECT * FROM preset_stations WHERE frequency = ? AND preset_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, frequency);
    _argIndex = 2;
    _statement.bindLong(_argIndex, preset_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_id");
      final int _cursorIndexOfTuneCount = CursorUtil.getColumnIndexOrThrow(_cursor, "tune_count");
      final PresetStationEntity _result;
      if(_cursor.moveToFirst()) {
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpPresetId;
        _tmpPresetId = _cursor.getLong(_cursorIndexOfPresetId);
        final int _tmpTuneCount;
        _tmpTuneCount = _cursor.getInt(_cursorIndexOfTuneCount);
        _result = new PresetStationEntity(_tmpFrequency,_tmpName,_tmpPresetId,_tmpTuneCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PresetStationEntity> findAllByPresetId(final long preset_id) {
    // Same mapping as getAll, limited to one preset; no ORDER BY, so the row order is whatever
    // SQLite returns.
    final String _sql = "SELECT * FROM preset_stations WHERE preset_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, preset_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_id");
      final int _cursorIndexOfTuneCount = CursorUtil.getColumnIndexOrThrow(_cursor, "tune_count");
      final List<PresetStationEntity> _result = new ArrayList<PresetStationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpPresetId;
        _tmpPresetId = _cursor.getLong(_cursorIndexOfPresetId);
        final int _tmpTuneCount;
        _tmpTuneCount = _cursor.getInt(_cursorIndexOfTuneCount);
        final PresetStationEntity _item;
        _item = new PresetStationEntity(_tmpFrequency,_tmpName,_tmpPresetId,_tmpTuneCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<PresetStationEntity>> findAllByPresetIdStream(final long preset_id) {
    final String _sql = "SELECT * FROM preset_stations WHERE preset_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, preset_id);
    // The false argument means the Callable is not wrapped in a transaction; Room runs it off the
    // main thread when the LiveData becomes active and again after each invalidation of
    // preset_stations while it stays active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"preset_stations"}, false, new Callable<List<PresetStationEntity>>() {
      @Override
      public List<PresetStationEntity> call() throws Exception {
        // The same bound query is reused on every rerun, so it is not released here; only the
        // cursor is closed after each run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_id");
          final int _cursorIndexOfTuneCount = CursorUtil.getColumnIndexOrThrow(_cursor, "tune_count");
          final List<PresetStationEntity> _result = new ArrayList<PresetStationEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final int _tmpFrequency;
            _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpPresetId;
            _tmpPresetId = _cursor.getLong(_cursorIndexOfPresetId);
            final int _tmpTuneCount;
            _tmpTuneCount = _cursor.getInt(_cursorIndexOfTuneCount);
            final PresetStationEntity _item;
            _item = new PresetStationEntity(_tmpFrequency,_tmpName,_tmpPresetId,_tmpTuneCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this Callable is garbage-collected, so it stays
      // held as long as the LiveData is reachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM preset_stations";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 fallback runs only if the cursor is unexpectedly
      // empty.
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

  @Override
  public PresetStationEntity getMostTunedStation(final long preset_id) {
    // Picks the station with the highest tune_count in one preset; when several share the top
    // count, SQL does not fix which one is returned, and an empty preset yields null.
    final String _sql = "SELECT * FROM preset_stations WHERE preset_id = ? ORDER BY tune_count DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, preset_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "frequency");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_id");
      final int _cursorIndexOfTuneCount = CursorUtil.getColumnIndexOrThrow(_cursor, "tune_count");
      final PresetStationEntity _result;
      if(_cursor.moveToFirst()) {
        final int _tmpFrequency;
        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpPresetId;
        _tmpPresetId = _cursor.getLong(_cursorIndexOfPresetId);
        final int _tmpTuneCount;
        _tmpTuneCount = _cursor.getInt(_cursorIndexOfTuneCount);
        _result = new PresetStationEntity(_tmpFrequency,_tmpName,_tmpPresetId,_tmpTuneCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
