/*
 * Implements DataDao over a Room database holding the Data table, with one sensor reading per row.
 * Writes go through a replacing insert and a per-parcel delete, each run inside a transaction that
 * is committed only when setTransactionSuccessful is reached. Reads acquire a pooled
 * RoomSQLiteQuery, bind parcelId and any range bounds in placeholder order, run it through
 * DBUtil.query, and close the cursor and release the statement in finally. Single-value queries
 * return 0 when the cursor has no row.
 */
package pl.draterel.parcellogger.model;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataDao_Impl implements DataDao {
  // Database that every statement and transaction in this class runs against.
  private final RoomDatabase __db;

  // Reused insert statement. OR REPLACE means a row that clashes with an existing one on a unique
  // key overwrites it instead of failing.
  private final EntityInsertionAdapter<Data> __insertionAdapterOfData;

  // Shared delete statement. Each use must pair acquire with release so the next call can reuse
  // it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfData = new EntityInsertionAdapter<Data>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the bind indices 1–6 used in bind below.
        return "INSERT OR REPLACE INTO `Data` (`parcelId`,`deviceId`,`temperature`,`humidity`,`timestamp`,`hasHumidity`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Data value) {
        stmt.bindLong(1, value.getParcelId());
        stmt.bindLong(2, value.getDeviceId());
        stmt.bindDouble(3, value.getTemperature());
        stmt.bindDouble(4, value.getHumidity());
        stmt.bindLong(5, value.getTimestamp());
        // SQLite has no boolean type, so the flag is stored as 1 or 0. getData turns any nonzero
        // value back into true.
        final int _tmp = value.getHasHumidity() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Data WHERE parcelId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertData(final Data... data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final int parcelId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, parcelId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public float getTempMin(final int parcelId) {
    final String _sql = "SELECT MIN(temperature) FROM Data WHERE parcelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Hands the query object back to Room's pool, so it must not be touched after this point.
      _statement.release();
    }
  }

  @Override
  public float getTempMax(final int parcelId) {
    final String _sql = "SELECT MAX(temperature) FROM Data WHERE parcelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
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
  public float getHumMin(final int parcelId) {
    final String _sql = "SELECT MIN(humidity) FROM Data WHERE parcelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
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
  public float getHumMax(final int parcelId) {
    final String _sql = "SELECT MAX(humidity) FROM Data WHERE parcelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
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
  public List<Data> getData(final int parcelId) {
    // Rows come back ascending by timestamp, so a caller can plot them without sorting.
    final String _sql = "SELECT * FROM Data WHERE parcelId = ? ORDER BY timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop. A missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfParcelId = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfHumidity = CursorUtil.getColumnIndexOrThrow(_cursor, "humidity");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfHasHumidity = CursorUtil.getColumnIndexOrThrow(_cursor, "hasHumidity");
      // The list is presized to the cursor's row count.
      final List<Data> _result = new ArrayList<Data>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Data _item;
        final int _tmpParcelId;
        _tmpParcelId = _cursor.getInt(_cursorIndexOfParcelId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final float _tmpTemperature;
        _tmpTemperature = _cursor.getFloat(_cursorIndexOfTemperature);
        final float _tmpHumidity;
        _tmpHumidity = _cursor.getFloat(_cursorIndexOfHumidity);
        final int _tmpTimestamp;
        _tmpTimestamp = _cursor.getInt(_cursorIndexOfTimestamp);
        final boolean _tmpHasHumidity;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasHumidity);
        // Converts the stored 1/0 flag back to a boolean.
        _tmpHasHumidity = _tmp != 0;
        _item = new Data(_tmpParcelId,_tmpDeviceId,_tmpTemperature,_tmpHumidity,_tmpTimestamp,_tmpHasHumidity);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Data> getData(final int parcelId, final int start, final int end) {
    // Both bounds are inclusive: start 100 and end 200 keep rows at 100 and at 200.
    final String _sql = "SELECT * FROM Data WHERE parcelId = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp";
    // Three placeholders, bound below in the order parcelId, start, end.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, start);
    _argIndex = 3;
    _statement.bindLong(_argIndex, end);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfParcelId = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfHumidity = CursorUtil.getColumnIndexOrThrow(_cursor, "humidity");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfHasHumidity = CursorUtil.getColumnIndexOrThrow(_cursor, "hasHumidity");
      final List<Data> _result = new ArrayList<Data>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Data _item;
        final int _tmpParcelId;
        _tmpParcelId = _cursor.getInt(_cursorIndexOfParcelId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final float _tmpTemperature;
        _tmpTemperature = _cursor.getFloat(_cursorIndexOfTemperature);
        final float _tmpHumidity;
        _tmpHumidity = _cursor.getFloat(_cursorIndexOfHumidity);
        final int _tmpTimestamp;
        _tmpTimestamp = _cursor.getInt(_cursorIndexOfTimestamp);
        final boolean _tmpHasHumidity;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasHumidity);
        _tmpHasHumidity = _tmp != 0;
        _item = new Data(_tmpParcelId,_tmpDeviceId,_tmpTemperature,_tmpHumidity,_tmpTimestamp,_tmpHasHumidity);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getDataCount(final int parcelId) {
    final String _sql = "SELECT count(*) FROM Data WHERE parcelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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
  public int getDataStart(final int parcelId) {
    final String _sql = "SELECT min(timestamp) FROM Data WHERE parcelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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
  public int getDataEnd(final int parcelId) {
    final String _sql = "SELECT max(timestamp) FROM Data WHERE parcelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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
}
