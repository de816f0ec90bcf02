/*
 * Manages parcel report rows. insertReports adds or replaces a report and returns its row id, and
 * deleteReports removes the given reports by id. deleteAll removes every report whose isInProgress
 * is 0. Each call runs in its own transaction on the shared database. deleteAll reuses one shared
 * prepared statement, acquired before its transaction and released after it.
 */
package pl.draterel.parcellogger.model;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ParcelReportDao_Impl implements ParcelReportDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ParcelReport> __insertionAdapterOfParcelReport;

  private final EntityDeletionOrUpdateAdapter<ParcelReport> __deletionAdapterOfParcelReport;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ParcelReportDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParcelReport = new EntityInsertionAdapter<ParcelReport>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, so the table assigns a new key; a nonzero id
        // replaces the row that has that id.
        return "INSERT OR REPLACE INTO `ParcelReport` (`id`,`parcelType`,`createdAt`,`isInProgress`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParcelReport value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getParcelType());
        stmt.bindLong(3, value.getCreatedAt());
        final int _tmp;
        // The boolean is stored as 1 or 0. The isInProgress = 0 test in deleteAll relies on this
        // encoding.
        _tmp = value.isInProgress() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__deletionAdapterOfParcelReport = new EntityDeletionOrUpdateAdapter<ParcelReport>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on id only; the other fields of the report are ignored.
        return "DELETE FROM `ParcelReport` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParcelReport value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows with isInProgress 0 are deleted; reports still in progress stay.
        final String _query = "DELETE FROM ParcelReport WHERE isInProgress = 0";
        return _query;
      }
    };
  }

  @Override
  public long insertReports(ParcelReport parcelReport) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the row id. For an id of 0 this is the newly assigned key. The id
      // is read before the commit and returned after endTransaction runs in finally.
      long _result = __insertionAdapterOfParcelReport.insertAndReturnId(parcelReport);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteReports(ParcelReport... reports) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each report in the array is deleted within this one transaction, so either all deletions
      // commit or none do. An empty array deletes nothing.
      __deletionAdapterOfParcelReport.handleMultiple(reports);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
