/*
 * Records a parcel's GPS points and reads them back by time window. An insert binds the timestamp,
 * parcel id and coordinates into one prepared INSERT OR REPLACE inside a transaction. getData
 * binds a window into a pooled query and turns each cursor row into a ParcelGps. It closes the
 * cursor and releases the query in a finally block.
 */
package pl.draterel.parcellogger.model;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ParcelGpsDao_Impl implements ParcelGpsDao {
  private final RoomDatabase __db;

  // Compiled once in the constructor and reused for every point inserted.
  private final EntityInsertionAdapter<ParcelGps> __insertionAdapterOfParcelGps;

  public ParcelGpsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParcelGps = new EntityInsertionAdapter<ParcelGps>(__db) {
      @Override
      public String createQuery() {
        // There is no nullif here, so the timestamp is written exactly as given. OR REPLACE
        // overwrites any existing row that breaks a uniqueness constraint of the table.
        return "INSERT OR REPLACE INTO `ParcelGps` (`timestamp`,`parcelId`,`lat`,`lng`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParcelGps value) {
        // The bind positions follow the column order above: timestamp, parcelId, lat, lng.
        stmt.bindLong(1, value.getTimestamp());
        stmt.bindLong(2, value.getParcelId());
        stmt.bindDouble(3, value.getLat());
        stmt.bindDouble(4, value.getLng());
      }
    };
  }

  @Override
  public void insertParcelGps(ParcelGps parcelGps) {
    // The insert runs in its own transaction; an exception skips setTransactionSuccessful, so
    // nothing is committed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfParcelGps.insert(parcelGps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ParcelGps> getData(int parcelId, long from, long to) {
    // The time window is inclusive at both ends, an end of 0 leaves it open, and points come back
    // oldest first. No match gives an empty list.
    final String _sql = "SELECT * FROM ParcelGps WHERE parcelId = ? AND timestamp >= ? AND (? = 0 OR timestamp <= ?) ORDER BY timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    // "to" fills both the zero test and the upper bound. For example, from 0 and to 0 return every
    // point of the parcel with timestamp 0 or later.
    _statement.bindLong(_argIndex, to);
    _argIndex = 4;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved by column name once before the loop; a missing column throws.
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfParcelId = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelId");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final List<ParcelGps> _result = new ArrayList<ParcelGps>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ParcelGps _item;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpParcelId;
        _tmpParcelId = _cursor.getInt(_cursorIndexOfParcelId);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        // Each row becomes a new ParcelGps in constructor order timestamp, parcelId, lat, lng.
        _item = new ParcelGps(_tmpTimestamp,_tmpParcelId,_tmpLat,_tmpLng);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
