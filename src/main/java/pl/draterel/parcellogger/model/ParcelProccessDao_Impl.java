/*
 * Marks parcel types as in process in a table holding only parcelType. insertParcelProcess adds a
 * row, and deleteParcelProcess removes the rows with the entity's parcelType. getProcess looks a
 * type up and returns null when no row matches. Insert and delete each use an adapter compiled
 * once in the constructor, and each runs in its own transaction on the shared database handle.
 */
package pl.draterel.parcellogger.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ParcelProccessDao_Impl implements ParcelProccessDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ParcelProccess> __insertionAdapterOfParcelProccess;

  private final EntityDeletionOrUpdateAdapter<ParcelProccess> __deletionAdapterOfParcelProccess;

  public ParcelProccessDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParcelProccess = new EntityInsertionAdapter<ParcelProccess>(__db) {
      @Override
      public String createQuery() {
        // parcelType is the only column written. OR REPLACE overwrites a conflicting row, so
        // inserting a type that is already present does not fail.
        return "INSERT OR REPLACE INTO `ParcelProccess` (`parcelType`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParcelProccess value) {
        stmt.bindLong(1, value.getParcelType());
      }
    };
    this.__deletionAdapterOfParcelProccess = new EntityDeletionOrUpdateAdapter<ParcelProccess>(__db) {
      @Override
      public String createQuery() {
        // The match is on parcelType alone, so every row holding that value is removed.
        return "DELETE FROM `ParcelProccess` WHERE `parcelType` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParcelProccess value) {
        stmt.bindLong(1, value.getParcelType());
      }
    };
  }

  @Override
  public void insertParcelProcess(ParcelProccess parcelProccess) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs inside a transaction; an exception leaves it uncommitted.
      __insertionAdapterOfParcelProccess.insert(parcelProccess);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteParcelProcess(ParcelProccess parcelProccess) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete for this one entity. A type with no row deletes nothing and raises
      // no error.
      __deletionAdapterOfParcelProccess.handle(parcelProccess);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ParcelProccess getProcess(int parcelType) {
    final String _sql = "SELECT * FROM ParcelProccess WHERE parcelType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfParcelType = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelType");
      final ParcelProccess _result;
      // Only the first row is read; an empty result gives null.
      if (_cursor.moveToFirst()) {
        final int _tmpParcelType;
        _tmpParcelType = _cursor.getInt(_cursorIndexOfParcelType);
        _result = new ParcelProccess(_tmpParcelType);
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
