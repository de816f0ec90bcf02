/*
 * Stores and reads parcel comments in a Room database through one shared RoomDatabase handle. An
 * insert goes through a prepared adapter inside a transaction. Each read takes a pooled
 * RoomSQLiteQuery, binds its arguments by position, runs it with DBUtil.query, then closes the
 * cursor and releases the query in a finally block. Every method first calls
 * assertNotSuspendingTransaction, which rejects calls from inside a coroutine-suspended
 * transaction. Reads return either an existence marker or ParcelComment lists built column by
 * column.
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
public final class ParcelCommentDao_Impl implements ParcelCommentDao {
  // The single database handle that the adapter and every query in this class run against.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert: it compiles the INSERT once and
  // binds one ParcelComment per call.
  private final EntityInsertionAdapter<ParcelComment> __insertionAdapterOfParcelComment;

  public ParcelCommentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParcelComment = new EntityInsertionAdapter<ParcelComment>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so the table assigns the key. OR REPLACE
        // overwrites an existing row on a key conflict. For example, id 0 inserts a new comment,
        // while id 7 replaces the row with id 7 if one exists.
        return "INSERT OR REPLACE INTO `ParcelComment` (`id`,`createdAt`,`parcelId`,`text`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParcelComment value) {
        // The bind positions must follow the column order of the query above: id, createdAt,
        // parcelId, text.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getParcelId());
        // Text is the only value that can be null here; a null is stored as SQL NULL and is not
        // passed to bindString.
        if (value.getText() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getText());
        }
      }
    };
  }

  @Override
  public void insertParcelComment(ParcelComment parcelComment) {
    // The assert runs before the transaction opens. If the insert throws, endTransaction runs
    // without setTransactionSuccessful, so nothing is committed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfParcelComment.insert(parcelComment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Serves as an existence check. It returns 1 when a comment of the parcel has exactly that
  // createdAt and null when none does. LIMIT 1 stops at the first match.
  @Override
  public Integer getComment(int parcelId, long createdAt) {
    final String _sql = "SELECT 1 FROM ParcelComment WHERE parcelId = ? AND createdAt = ? LIMIT 1";
    // The pooled query is sized for two bindings and must be released in the finally block so it
    // can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, createdAt);
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // An empty cursor yields null; a matching row yields the selected constant.
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every comment of the parcel, newest first, or an empty list when there are none.
  @Override
  public List<ParcelComment> getComments(int parcelId) {
    final String _sql = "SELECT * FROM ParcelComment WHERE parcelId = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once before the loop; a missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfParcelId = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelId");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      // The list is presized to the row count, so adding rows does not grow it.
      final List<ParcelComment> _result = new ArrayList<ParcelComment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ParcelComment _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final int _tmpParcelId;
        _tmpParcelId = _cursor.getInt(_cursorIndexOfParcelId);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        // Each row becomes a new ParcelComment in constructor order id, createdAt, parcelId, text;
        // text may be null.
        _item = new ParcelComment(_tmpId,_tmpCreatedAt,_tmpParcelId,_tmpText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ParcelComment> getComments(int parcelId, long from, long to) {
    // Both bounds are inclusive, a to of 0 leaves the end open, and results run oldest first, the
    // reverse of the single-argument overload. For example, from 100 and to 200 return rows
    // stamped 100 and 200.
    final String _sql = "SELECT * FROM ParcelComment WHERE parcelId = ? AND createdAt >= ? AND (? = 0 OR createdAt <= ?) ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parcelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    // The query reads "to" twice, in the zero test and in the upper bound, so positions 3 and 4
    // both carry it. With to 0, "? = 0" is true and the upper bound is skipped.
    _statement.bindLong(_argIndex, to);
    _argIndex = 4;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfParcelId = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelId");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final List<ParcelComment> _result = new ArrayList<ParcelComment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ParcelComment _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final int _tmpParcelId;
        _tmpParcelId = _cursor.getInt(_cursorIndexOfParcelId);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        // The mapping is the same as in the single-argument overload, one ParcelComment per row.
        _item = new ParcelComment(_tmpId,_tmpCreatedAt,_tmpParcelId,_tmpText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
