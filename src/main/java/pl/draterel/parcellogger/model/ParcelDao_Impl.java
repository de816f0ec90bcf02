/*
 * Stores and reads Parcel rows in a SQLite table through Room, turning each call into one SQL
 * statement run against the database passed to the constructor. Writes use an insert-or-replace
 * adapter, an update-by-id adapter and four reusable single-statement updates or deletes, each
 * inside its own transaction that rolls back if execution throws. Reads bind their arguments into
 * a pooled query, walk the cursor and rebuild every row into a Parcel through its 18-argument
 * constructor, turning the 0/1 flag columns into booleans. List reads return an empty list when
 * nothing matches, while single-row reads return null. The send, received, sent and hidden flags
 * link the methods: hideParcel changes what the filtered lists show, setAllSent decides which rows
 * the sent = 0 lookups and deleteNotSend can reach, and deleteParcels removes a report's rows
 * outright.
 */
package pl.draterel.parcellogger.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Every query string, both adapter column lists and every getColumnIndexOrThrow lookup name the
 * table's columns literally, so renaming or adding a Parcel column means editing all of them
 * together; a stale name is only caught at run time, when a statement fails to compile or a column
 * lookup throws.
 */
@SuppressWarnings("all")
public final class ParcelDao_Impl implements ParcelDao {
  /**
   * The one database that every adapter, shared statement and read query in this class runs
   * against; the transaction calls in the write methods and the cursor queries in the read methods
   * all go through this handle.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE text together with the binder that copies a Parcel into its 18
   * placeholders; only insertParcel uses it.
   */
  private final EntityInsertionAdapter<Parcel> __insertionAdapterOfParcel;

  /**
   * Holds the UPDATE text and its 19-placeholder binder; only updateParcel uses it.
   */
  private final EntityDeletionOrUpdateAdapter<Parcel> __updateAdapterOfParcel;

  /**
   * A SharedSQLiteStatement compiles its SQL the first time it is acquired and hands the cached
   * statement back on later calls, so this field holds a reusable statement rather than a string;
   * every acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfHideParcel;

  /**
   * Reusable delete keyed on reportId, acquired and released only by deleteParcels.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteParcels;

  /**
   * Reusable flag update keyed on reportId, acquired and released only by setAllSent.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetAllSent;

  /**
   * Reusable delete with no placeholders, acquired and released only by deleteNotSend.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteNotSend;

  /**
   * Creates every adapter and shared statement up front, but none of them compiles SQL at this
   * point; each createQuery is called only when its statement is first acquired by one of the
   * methods below.
   */
  public ParcelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParcel = new EntityInsertionAdapter<Parcel>(__db) {
      // Supplies the insert SQL; the adapter compiles it on first use and reuses the compiled
      // statement on later inserts.
      @Override
      public String createQuery() {
        // The column list fixes the placeholder order used by bind below. nullif(?, 0) sends NULL
        // instead of an id of 0, so a Parcel that has not been stored yet does not claim 0 as its
        // key and the database picks one. OR REPLACE means a row that clashes with the new values
        // on a uniqueness constraint is deleted and replaced rather than making the insert fail.
        return "INSERT OR REPLACE INTO `Parcel` (`id`,`createdAt`,`receivedAt`,`reportId`,`deviceId`,`name`,`comment`,`tempLow`,`tempHigh`,`humLow`,`humHigh`,`interval`,`send`,`received`,`sent`,`hidden`,`config`,`ended`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called by the adapter for every insert; all 18 positions are bound each time, so nothing
      // from the previously inserted Parcel can carry over into the next row.
      @Override
      public void bind(SupportSQLiteStatement stmt, Parcel value) {
        // Positions follow the column list in createQuery, 1 for id up to 18 for ended. SQLite
        // does not check types, so a value bound to the wrong position is stored without
        // complaint; reordering either the list or these calls silently scrambles rows.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getReceivedAt());
        stmt.bindLong(4, value.getReportId());
        stmt.bindLong(5, value.getDeviceId());
        // bindString rejects null, so a missing name is bound explicitly as SQL NULL; the read
        // methods then get null back from getString for this column.
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        // The comment column at position 7 gets the same null handling as name, for the same
        // reason.
        if (value.getComment() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getComment());
        }
        // The four limits at positions 8 to 11 are bound as doubles, but every read method
        // rebuilds them with getFloat, so any precision beyond float is lost on the way back.
        stmt.bindDouble(8, value.getTempLow());
        stmt.bindDouble(9, value.getTempHigh());
        stmt.bindDouble(10, value.getHumLow());
        stmt.bindDouble(11, value.getHumHigh());
        // Interval and, further down, config are plain integers bound as longs at positions 12 and
        // 17.
        stmt.bindLong(12, value.getInterval());
        final int _tmp;
        // SQLite has no boolean type, so each flag is written as 1 for true and 0 for false. Those
        // are exactly the values the WHERE clauses in this class compare against, such as send = 1
        // or sent = 0.
        _tmp = value.getSend() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getReceived() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSent() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getHidden() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        // Config sits between the hidden and ended flags at position 17, matching the column list
        // order.
        stmt.bindLong(17, value.getConfig());
        final int _tmp_4;
        // Ended is the last column at position 18; the insert SQL has exactly 18 placeholders, so
        // this is the final bind.
        _tmp_4 = value.getEnded() ? 1 : 0;
        stmt.bindLong(18, _tmp_4);
      }
    };
    // Update adapter: its handle method acquires the statement, runs bind with the given Parcel
    // and executes the UPDATE.
    this.__updateAdapterOfParcel = new EntityDeletionOrUpdateAdapter<Parcel>(__db) {
      // Supplies the update SQL, compiled once by the adapter on first use.
      @Override
      public String createQuery() {
        // Rewrites all 18 columns of the row whose id matches, and the 19th placeholder is that
        // WHERE key. OR ABORT makes a constraint violation throw and undo the statement; because
        // updateParcel wraps it in a transaction, the whole call is then rolled back.
        return "UPDATE OR ABORT `Parcel` SET `id` = ?,`createdAt` = ?,`receivedAt` = ?,`reportId` = ?,`deviceId` = ?,`name` = ?,`comment` = ?,`tempLow` = ?,`tempHigh` = ?,`humLow` = ?,`humHigh` = ?,`interval` = ?,`send` = ?,`received` = ?,`sent` = ?,`hidden` = ?,`config` = ?,`ended` = ? WHERE `id` = ?";
      }

      // Binds positions 1 to 18 in the same layout as the insert binder, then the key at 19.
      @Override
      public void bind(SupportSQLiteStatement stmt, Parcel value) {
        // Unlike the insert there is no nullif here, so id is written as is; since the WHERE
        // clause matches on the same id, the matched row keeps its id.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getReceivedAt());
        stmt.bindLong(4, value.getReportId());
        stmt.bindLong(5, value.getDeviceId());
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        if (value.getComment() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getComment());
        }
        stmt.bindDouble(8, value.getTempLow());
        stmt.bindDouble(9, value.getTempHigh());
        stmt.bindDouble(10, value.getHumLow());
        stmt.bindDouble(11, value.getHumHigh());
        stmt.bindLong(12, value.getInterval());
        final int _tmp;
        _tmp = value.getSend() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getReceived() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSent() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getHidden() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        stmt.bindLong(17, value.getConfig());
        final int _tmp_4;
        _tmp_4 = value.getEnded() ? 1 : 0;
        stmt.bindLong(18, _tmp_4);
        // The WHERE key is the Parcel's own id, so a Parcel whose id matches no row, for example
        // one never inserted, changes nothing and raises no error.
        stmt.bindLong(19, value.getId());
      }
    };
    // Marks a single row hidden without deleting it. The row still comes back from
    // getAllParcelsSent, getAllParcelsReceived and the single-row lookups, none of which filter on
    // hidden.
    this.__preparedStmtOfHideParcel = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Parcel SET hidden = 1 WHERE id = ?";
        return _query;
      }
    };
    // Removes every row of one report whatever its flags, hidden and unsent rows included.
    this.__preparedStmtOfDeleteParcels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Parcel WHERE reportId = ?";
        return _query;
      }
    };
    // Sets the sent flag on every row of one report, leaving send, received and hidden as they
    // were.
    this.__preparedStmtOfSetAllSent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Parcel SET sent = 1 WHERE reportId = ?";
        return _query;
      }
    };
    // Has no placeholder and so needs no bind step; it removes every row still at sent = 0 across
    // all reports and devices.
    this.__preparedStmtOfDeleteNotSend = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Parcel WHERE sent = 0";
        return _query;
      }
    };
  }

  /**
   * Runs the insert in its own transaction and returns the row id SQLite reports for it; if the
   * insert throws, setTransactionSuccessful is skipped and endTransaction rolls the work back.
   */
  @Override
  public long insertParcel(Parcel parcel) {
    // Room check repeated at the top of every method here: it throws if this blocking call runs on
    // a coroutine context inherited from a suspending Room transaction but outside that
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId acquires the adapter's shared statement, runs the binder above, executes
      // the insert and releases the statement again; with an id of 0 the key comes from the
      // database rather than from the Parcel.
      long _result = __insertionAdapterOfParcel.insertAndReturnId(parcel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both success and failure, so the transaction is always closed; it commits only if
      // setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }

  /**
   * Returns nothing, so the caller cannot tell whether any row matched the Parcel's id; the count
   * of changed rows is dropped.
   */
  @Override
  public void updateParcel(Parcel parcel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle acquires the update statement, binds all 19 positions from the Parcel and executes
      // it.
      __updateAdapterOfParcel.handle(parcel);
      __db.setTransactionSuccessful();
    } finally {
      // Rolls back when the update throws, for example on an OR ABORT constraint failure, and
      // commits otherwise.
      __db.endTransaction();
    }
  }

  /**
   * Acquires and binds the shared statement before the transaction starts and releases it only
   * after endTransaction, so the statement stays claimed for the whole call.
   */
  @Override
  public void hideParcel(int id) {
    __db.assertNotSuspendingTransaction();
    // If another caller still holds the cached statement, acquire builds a new one instead of
    // waiting, so concurrent calls do not share bindings.
    final SupportSQLiteStatement _stmt = __preparedStmtOfHideParcel.acquire();
    // Placeholder positions start at 1, as in every SQLite bind; the hide SQL has a single one,
    // the row id.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Returns the number of changed rows, which is ignored; an id that matches no row changes
      // nothing, and hiding an already hidden row just sets the flag to 1 again.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // release in the finally block hands the statement back for reuse even when execution
      // throws; without it every later call would compile a fresh statement.
      __preparedStmtOfHideParcel.release(_stmt);
    }
  }

  /**
   * Deletes inside a transaction so that a failure leaves the report intact; rows of other reports
   * are not touched.
   */
  @Override
  public void deleteParcels(int reportId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteParcels.acquire();
    int _argIndex = 1;
    // The report id is the only argument; every row carrying it goes, hidden ones included.
    _stmt.bindLong(_argIndex, reportId);
    __db.beginTransaction();
    try {
      // A report id with no rows deletes nothing and still commits normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releases only after endTransaction, following the same acquire, bind, transaction, release
      // order as hideParcel.
      __preparedStmtOfDeleteParcels.release(_stmt);
    }
  }

  /**
   * After this runs, the report's rows drop out of getParcelByDevice, getLastConfigParcel and
   * deleteNotSend, which look only at sent = 0; rows that also have send = 1 and hidden = 0 start
   * showing in getParcelsSent.
   */
  @Override
  public void setAllSent(int reportId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAllSent.acquire();
    int _argIndex = 1;
    // Binds the report id into the single placeholder of the acquired statement.
    _stmt.bindLong(_argIndex, reportId);
    __db.beginTransaction();
    try {
      // Rows already marked sent are rewritten with the same value, so calling this twice for one
      // report is harmless.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returns the statement for reuse whatever the outcome of the update.
      __preparedStmtOfSetAllSent.release(_stmt);
    }
  }

  /**
   * Deletes every row still at sent = 0, whatever its report or device; rows that must survive
   * need setAllSent for their report before this is called.
   */
  @Override
  public void deleteNotSend() {
    __db.assertNotSuspendingTransaction();
    // No bind step follows because this statement has no placeholders.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNotSend.acquire();
    __db.beginTransaction();
    try {
      // Inside a transaction, so either all unsent rows are removed or, on failure, none are.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteNotSend.release(_stmt);
    }
  }

  /**
   * Returns visible rows with both send and sent set, newest createdAt first; with no match the
   * result is an empty list, never null.
   */
  @Override
  public List<Parcel> getParcelsSent() {
    // All three filters must hold: a row with send = 1 and sent = 0 stays out until setAllSent
    // marks its report.
    final String _sql = "SELECT * FROM Parcel WHERE send = 1 AND sent = 1 AND hidden = 0 ORDER BY createdAt DESC";
    // The second argument is the number of placeholders; it is 0 here because the filter values
    // are literals inside the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil for the live cursor rather than an in-memory copy, and null means the
    // query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so SELECT * does not tie this code to
      // the table's column order; a missing column throws here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      // Sized to the cursor's row count so the list never has to grow while it is filled.
      final List<Parcel> _result = new ArrayList<Parcel>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and tests; an empty
      // result skips the loop and returns the empty list.
      while(_cursor.moveToNext()) {
        final Parcel _item;
        final int _tmpId;
        // id, reportId and deviceId are written with bindLong but read with getInt, matching the
        // int parameters the Parcel constructor takes.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        // name and comment come back as null wherever the insert bound NULL, so the Parcel can
        // hold null strings.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        // The limits were stored as doubles and are narrowed to float here for the constructor.
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        // A flag is rebuilt as value != 0, so 1 gives true and 0 gives false, and any other
        // nonzero number would also give true.
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        // Arguments must follow the constructor's order exactly; id, reportId and deviceId are all
        // int, and name and comment are both String, so swapping two of them still compiles but
        // builds a wrong Parcel.
        _item = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs whether the mapping finishes or throws; the cursor is closed before the query object
      // goes back to the pool.
      _cursor.close();
      // release returns the RoomSQLiteQuery to a shared pool, so the object must not be touched
      // after this line.
      _statement.release();
    }
  }

  /**
   * Unlike getParcelsSent, this needs only received = 1, so the send and sent values do not
   * matter; hidden rows are still left out.
   */
  @Override
  public List<Parcel> getParcelsReceived() {
    // Sorted newest first: visible received rows created at 300, 100 and 200 come back in the
    // order 300, 200, 100.
    final String _sql = "SELECT * FROM Parcel WHERE received = 1 AND hidden = 0 ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Executes the query straight away; the rows are read below while the cursor is open.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      // Becomes the returned list; it stays empty when no visible received row exists.
      final List<Parcel> _result = new ArrayList<Parcel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Parcel _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        // Same column-to-constructor mapping as in getParcelsSent; only the SQL filter differs
        // between the list reads.
        _item = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor even when mapping throws, then hands the query back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filter as getParcelsSent without hidden = 0, so rows hidden by hideParcel are included
   * and come back with hidden set to true.
   */
  @Override
  public List<Parcel> getAllParcelsSent() {
    // Rows still at sent = 0 stay out, as in the visible-only version.
    final String _sql = "SELECT * FROM Parcel WHERE send = 1 AND sent = 1 ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      // Holds every matching row, hidden ones included; the list may be larger than what
      // getParcelsSent returns for the same data.
      final List<Parcel> _result = new ArrayList<Parcel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Parcel _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        // The hidden flag can be true here, since this query does not exclude hidden rows.
        _tmpEnded = _tmp_4 != 0;
        _item = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row with received = 1, hidden or not, newest createdAt first, or an empty list.
   */
  @Override
  public List<Parcel> getAllParcelsReceived() {
    // Drops the hidden = 0 condition of getParcelsReceived and keeps everything else.
    final String _sql = "SELECT * FROM Parcel WHERE received = 1 ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final List<Parcel> _result = new ArrayList<Parcel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Parcel _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _item = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to the pool after the cursor is closed, matching every other read
      // here.
      _statement.release();
    }
  }

  /**
   * Looks up one row by id whatever its flags, hidden rows included, and returns null when no row
   * has that id.
   */
  @Override
  public Parcel getParcel(int id) {
    final String _sql = "SELECT * FROM Parcel WHERE id = ?";
    // One placeholder, matching the single bind that follows.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column lookups run even when the result is empty, so a schema mismatch throws here
      // rather than yielding null.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      // moveToFirst is false on an empty result, which leads to the null branch; only the first
      // row is read, which is enough since the filter is on id.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // Callers must handle null, since no exception is thrown for an unknown id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Picks the device's newest row that is not yet sent, ranked by createdAt; once setAllSent
   * covers that row's report it no longer qualifies, and the next older unsent row, or null, comes
   * back.
   */
  @Override
  public Parcel getParcelByDevice(int id) {
    // The parameter named id is bound to deviceId, not to the row id. LIMIT 1 keeps only the top
    // row after sorting, and when two rows share the newest createdAt, SQL leaves open which one
    // is returned.
    final String _sql = "SELECT * FROM Parcel WHERE deviceId = ? AND sent = 0 ORDER BY createdAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as a long into the single placeholder; the int widens without change.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      // Empty when the device has no unsent rows at all, and then the method returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // null also results for a device whose rows are all marked sent.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the newest row of one device whose createdAt lies within both bounds, inclusive at
   * each end, or null when none does.
   */
  @Override
  public Parcel getParcel(long createdAtMin, long createdAtMax, int deviceId) {
    // With min 100 and max 200, a device's rows created at 100, 150 and 201 leave 100 and 150, and
    // the DESC sort returns the one at 150; a min above max matches nothing.
    final String _sql = "SELECT * FROM Parcel WHERE createdAt >= ? AND createdAt <= ? AND deviceId = ? ORDER BY createdAt DESC LIMIT 1";
    // Three placeholders, bound below in the order they appear in the SQL: min, max, deviceId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdAtMin);
    _argIndex = 2;
    _statement.bindLong(_argIndex, createdAtMax);
    _argIndex = 3;
    // deviceId is an int widened to long for the bind, while both bounds are already longs.
    _statement.bindLong(_argIndex, deviceId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // No row in the window for that device, so the caller gets null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Filters on receivedAt, not createdAt, and sorts ascending, so it returns the earliest
   * qualifying row across all devices; rows with neither send nor received set are ignored
   * whatever their receivedAt.
   */
  @Override
  public Parcel getParcelByDate(long min, long max) {
    // With min 100 and max 200, qualifying rows received at 120 and 180 both match and the ASC
    // sort returns the one at 120; both bounds are inclusive.
    final String _sql = "SELECT * FROM Parcel WHERE (send = 1 OR received = 1) AND receivedAt >= ? AND receivedAt <= ? ORDER BY receivedAt ASC LIMIT 1";
    // Two placeholders: min binds to the lower receivedAt bound and max to the upper.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, min);
    _argIndex = 2;
    _statement.bindLong(_argIndex, max);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // Reached when no sent-or-received row falls in the window.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Newest row of the device by createdAt with no flag filter at all, so hidden, sent and unsent
   * rows all compete; getParcelByDevice differs only by adding sent = 0.
   */
  @Override
  public Parcel getLastParcelConf(int deviceId) {
    // A device with no rows gives an empty result and therefore null.
    final String _sql = "SELECT * FROM Parcel WHERE deviceId = ? ORDER BY createdAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deviceId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // null here means the device has no rows at all, not merely no unsent ones.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the visible rows of one report; hidden rows are left out, unlike deleteParcels and
   * setAllSent, which act on all of a report's rows.
   */
  @Override
  public List<Parcel> getParcels(int id) {
    // There is no ORDER BY, so the list comes back in whatever order SQLite produces and callers
    // should not rely on it.
    final String _sql = "SELECT * FROM Parcel WHERE reportId = ? AND hidden = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      // Empty when the report has no visible rows.
      final List<Parcel> _result = new ArrayList<Parcel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Parcel _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        // Same received-flag conversion as in the other reads: any nonzero stored value becomes
        // true.
        _tmp_1= _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _item = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Only rows of the device with received = 1 count, ranked by receivedAt rather than createdAt,
   * so a row created earlier but received later wins.
   */
  @Override
  public Parcel getLastParcel(int deviceId) {
    // Rows received at 50 and 90 for the device return the one at 90, whatever their createdAt
    // order.
    final String _sql = "SELECT * FROM Parcel WHERE received = 1 AND deviceId = ? ORDER BY receivedAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deviceId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // No received row exists for that device.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Ranks unsent rows by id rather than by a timestamp and spans every device, so the unsent row
   * with the largest id wins even if another has a later createdAt.
   */
  @Override
  public Parcel getLastConfigParcel() {
    // Rows at sent = 0 with ids 4 and 9 return id 9; after setAllSent or deleteNotSend has covered
    // every unsent row, the result is null.
    final String _sql = "SELECT * FROM Parcel WHERE sent = 0 ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // No row is at sent = 0.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Across all devices, returns the send-or-received row with the largest receivedAt, or null when
   * there is none; it is the unbounded counterpart of getParcelByDate, sorted the other way.
   */
  @Override
  public Parcel getLastReceivedParcel() {
    // Unlike getLastParcel, rows with only send = 1 also qualify, and there is no device filter.
    final String _sql = "SELECT * FROM Parcel WHERE (send = 1 OR received = 1) ORDER BY receivedAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfTempLow = CursorUtil.getColumnIndexOrThrow(_cursor, "tempLow");
      final int _cursorIndexOfTempHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "tempHigh");
      final int _cursorIndexOfHumLow = CursorUtil.getColumnIndexOrThrow(_cursor, "humLow");
      final int _cursorIndexOfHumHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "humHigh");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfSend = CursorUtil.getColumnIndexOrThrow(_cursor, "send");
      final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "config");
      final int _cursorIndexOfEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "ended");
      final Parcel _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final int _tmpReportId;
        _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final float _tmpTempLow;
        _tmpTempLow = _cursor.getFloat(_cursorIndexOfTempLow);
        final float _tmpTempHigh;
        _tmpTempHigh = _cursor.getFloat(_cursorIndexOfTempHigh);
        final float _tmpHumLow;
        _tmpHumLow = _cursor.getFloat(_cursorIndexOfHumLow);
        final float _tmpHumHigh;
        _tmpHumHigh = _cursor.getFloat(_cursorIndexOfHumHigh);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final boolean _tmpSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSend);
        _tmpSend = _tmp != 0;
        final boolean _tmpReceived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceived);
        _tmpReceived = _tmp_1 != 0;
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final int _tmpConfig;
        _tmpConfig = _cursor.getInt(_cursorIndexOfConfig);
        final boolean _tmpEnded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnded);
        _tmpEnded = _tmp_4 != 0;
        _result = new Parcel(_tmpId,_tmpCreatedAt,_tmpReceivedAt,_tmpReportId,_tmpDeviceId,_tmpName,_tmpComment,_tmpTempLow,_tmpTempHigh,_tmpHumLow,_tmpHumHigh,_tmpInterval,_tmpSend,_tmpReceived,_tmpSent,_tmpHidden,_tmpConfig,_tmpEnded);
      } else {
        // Reached only when no row has send or received set.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and then returns the query to the pool, as in every read above.
      _cursor.close();
      _statement.release();
    }
  }
}
