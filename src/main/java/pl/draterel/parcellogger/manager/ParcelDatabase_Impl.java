/*
 * Room database implementation for the parcel logger's six tables. It creates the schema in a new
 * file, checks an existing file's tables against the expected columns and keys when opened, and
 * hands out one DAO per table kind. createOpenHelper() wraps a RoomOpenHelper delegate in the
 * configured SQLite open-helper factory, and the delegate's onOpen() gives the open connection to
 * the base class and starts invalidation tracking. The TABLES array is shared by the invalidation
 * tracker, dropAllTables() and clearAllTables(). Each DAO getter builds its DAO lazily under this
 * object's lock and keeps it in a volatile field for later calls.
 */
package pl.draterel.parcellogger.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import pl.draterel.parcellogger.model.DataDao;
import pl.draterel.parcellogger.model.DataDao_Impl;
import pl.draterel.parcellogger.model.ParcelCommentDao;
import pl.draterel.parcellogger.model.ParcelCommentDao_Impl;
import pl.draterel.parcellogger.model.ParcelDao;
import pl.draterel.parcellogger.model.ParcelDao_Impl;
import pl.draterel.parcellogger.model.ParcelGpsDao;
import pl.draterel.parcellogger.model.ParcelGpsDao_Impl;
import pl.draterel.parcellogger.model.ParcelProccessDao;
import pl.draterel.parcellogger.model.ParcelProccessDao_Impl;
import pl.draterel.parcellogger.model.ParcelReportDao;
import pl.draterel.parcellogger.model.ParcelReportDao_Impl;

/**
 * Database with six tables, each reached through a lazily created DAO getter. Adding a table means
 * changing the CREATE statements in createAllTables(), the table list in createInvalidationTracker()
 * and a check block in onValidateSchema() together.
 */
public final class ParcelDatabase_Impl extends ParcelDatabase {
    /**
     * Names of the six entity tables, in the order they are created. The invalidation tracker
     * watches these names, and the drop and clear loops walk them in this order. Because no
     * foreign keys are declared, that order has no effect on whether a DROP or DELETE succeeds.
     * room_master_table is not listed, so neither loop touches it.
     */
    private static final String[] TABLES = {"ParcelProccess", "ParcelReport", "Parcel", "Data", "ParcelGps", "ParcelComment"};

    /**
     * Set by parcelProcessDao() to a ParcelProccessDao_Impl. The field is volatile so the getter's unlocked
     * first read sees a fully built instance.
     */
    public volatile ParcelProccessDao parcelProccessDaoInstance;

    /**
     * Set by parcelReportDao() to a ParcelReportDao_Impl.
     */
    public volatile ParcelReportDao parcelDataDaoInstance;

    /**
     * Set by parcelDao() to a ParcelDao_Impl.
     */
    public volatile ParcelDao parcelReportDaoInstance;

    /**
     * Set by dataDao() to a DataDao_Impl.
     */
    public volatile DataDao parcelDaoInstance;

    /**
     * Set by parcelGpsDao() to a ParcelGpsDao_Impl.
     */
    public volatile ParcelGpsDao parcelGpsDaoInstance;

    /**
     * Set by parcelCommentDao() to a ParcelCommentDao_Impl.
     */
    public volatile ParcelCommentDao parcelCommentDaoInstance;

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // No table shadows another, so this map stays empty; the initial capacity of 0 is only a
        // size hint.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        // No database views are declared, so no view is mapped to base tables.
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The tracker is bound to this database and observes each name in TABLES; a table created
        // in createAllTables() but left out of TABLES would not be tracked.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
    }

    /**
     * Builds the open helper from the configuration. The callback creates and checks the schema
     * and carries two hash strings; the first is the same literal that createAllTables() stores in
     * room_master_table.
     */
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // schema version 5
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            // IF NOT EXISTS and INSERT OR REPLACE let this run against a file that already holds
            // these tables without failing. An existing table keeps its old definition, which
            // onValidateSchema()
            // then checks.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // parcelType is the sole key, so the table holds at most one row per parcel type
                // value, and inserting a second row with the same value conflicts.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ParcelProccess` (`parcelType` INTEGER NOT NULL, PRIMARY KEY(`parcelType`))");
                // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the
                // row with the highest id is deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ParcelReport` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parcelType` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `isInProgress` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Parcel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAt` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `reportId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `name` TEXT NOT NULL, `comment` TEXT NOT NULL, `tempLow` REAL NOT NULL, `tempHigh` REAL NOT NULL, `humLow` REAL NOT NULL, `humHigh` REAL NOT NULL, `interval` INTEGER NOT NULL, `send` INTEGER NOT NULL, `received` INTEGER NOT NULL, `sent` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, `config` INTEGER NOT NULL, `ended` INTEGER NOT NULL)");
                // The key is (timestamp, deviceId) in that order, so each device can store one
                // reading per timestamp. Readings from devices 1 and 2 at the same timestamp
                // coexist, but a second reading from device 1 at that timestamp conflicts.
                // parcelId is not part of the key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Data` (`parcelId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `temperature` REAL NOT NULL, `humidity` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `hasHumidity` INTEGER NOT NULL, PRIMARY KEY(`timestamp`, `deviceId`))");
                // Here timestamp alone is the key, so two GPS points with the same timestamp
                // conflict even when their parcelId values differ.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ParcelGps` (`timestamp` INTEGER NOT NULL, `parcelId` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, PRIMARY KEY(`timestamp`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ParcelComment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAt` INTEGER NOT NULL, `parcelId` INTEGER NOT NULL, `text` TEXT NOT NULL)");
                // Bookkeeping table kept outside TABLES; it holds a single row under id 42.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // RoomOpenHelper reads this row back when the file is opened and compares it with
                // the identity hash given to its constructor, so changing one of the two literals
                // without the other makes them disagree.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e85c589b8492bb0f72e019a61218d4b5')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the six entity tables; room_master_table and any other table in the
                // file are left in place.
                for (String table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            // Nothing beyond createAllTables() needs to run after a fresh file is created.
            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is the base class's handle to the open connection; it is set before
                // the tracker is initialised with that same connection.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            // Compares every table with the schema the entities expect.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Tables are checked in creation order and onValidateSchema() returns at the first mismatch, so
                // the message names only one table even when several differ.
                final HashMap<String, TableInfo.Column> _columnsParcelProccess = new HashMap<String, TableInfo.Column>(1);
                // The number after true is the column's place in the PRIMARY KEY, and 0 when the
                // column is outside it. Keep it in step with the CREATE statement in createAllTables().
                _columnsParcelProccess.put("parcelType", new TableInfo.Column("parcelType", "INTEGER", true, 1, null, 1));
                // These sets are empty because createAllTables() declares no FOREIGN KEY and no CREATE INDEX;
                // adding either there needs matching entries here.
                final HashSet<TableInfo.ForeignKey> _foreignKeysParcelProccess = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesParcelProccess = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoParcelProccess = new TableInfo("ParcelProccess", _columnsParcelProccess, _foreignKeysParcelProccess, _indicesParcelProccess);
                // Reads the columns, foreign keys and indices the file actually holds for this
                // table, so equals() below compares real structure rather than only table names.
                final TableInfo _existingParcelProccess = TableInfo.read(_db, "ParcelProccess");
                // A mismatch stops validation at once; the false result and its Expected/Found
                // text go back to RoomOpenHelper.
                if (! _infoParcelProccess.equals(_existingParcelProccess)) {
                    return new RoomOpenHelper.ValidationResult(false, "ParcelProccess(pl.draterel.parcellogger.model.ParcelProccess).\n"
                            + " Expected:\n" + _infoParcelProccess + "\n"
                            + " Found:\n" + _existingParcelProccess);
                }
                // Capacity 4 matches the four columns of the ParcelReport CREATE statement; id has
                // key position 1 and the others 0.
                final HashMap<String, TableInfo.Column> _columnsParcelReport = new HashMap<String, TableInfo.Column>(4);
                _columnsParcelReport.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsParcelReport.put("parcelType", new TableInfo.Column("parcelType", "INTEGER", true, 0, null, 1));
                _columnsParcelReport.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                _columnsParcelReport.put("isInProgress", new TableInfo.Column("isInProgress", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysParcelReport = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesParcelReport = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoParcelReport = new TableInfo("ParcelReport", _columnsParcelReport, _foreignKeysParcelReport, _indicesParcelReport);
                final TableInfo _existingParcelReport = TableInfo.read(_db, "ParcelReport");
                if (! _infoParcelReport.equals(_existingParcelReport)) {
                    return new RoomOpenHelper.ValidationResult(false, "ParcelReport(pl.draterel.parcellogger.model.ParcelReport).\n"
                            + " Expected:\n" + _infoParcelReport + "\n"
                            + " Found:\n" + _existingParcelReport);
                }
                // Eighteen entries, one per column of Parcel; only id has a nonzero key position.
                final HashMap<String, TableInfo.Column> _columnsParcel = new HashMap<String, TableInfo.Column>(18);
                _columnsParcel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsParcel.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("receivedAt", new TableInfo.Column("receivedAt", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("reportId", new TableInfo.Column("reportId", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsParcel.put("comment", new TableInfo.Column("comment", "TEXT", true, 0, null, 1));
                _columnsParcel.put("tempLow", new TableInfo.Column("tempLow", "REAL", true, 0, null, 1));
                _columnsParcel.put("tempHigh", new TableInfo.Column("tempHigh", "REAL", true, 0, null, 1));
                _columnsParcel.put("humLow", new TableInfo.Column("humLow", "REAL", true, 0, null, 1));
                _columnsParcel.put("humHigh", new TableInfo.Column("humHigh", "REAL", true, 0, null, 1));
                _columnsParcel.put("interval", new TableInfo.Column("interval", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("send", new TableInfo.Column("send", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("received", new TableInfo.Column("received", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("hidden", new TableInfo.Column("hidden", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("config", new TableInfo.Column("config", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("ended", new TableInfo.Column("ended", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysParcel = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesParcel = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoParcel = new TableInfo("Parcel", _columnsParcel, _foreignKeysParcel, _indicesParcel);
                final TableInfo _existingParcel = TableInfo.read(_db, "Parcel");
                if (! _infoParcel.equals(_existingParcel)) {
                    return new RoomOpenHelper.ValidationResult(false, "Parcel(pl.draterel.parcellogger.model.Parcel).\n"
                            + " Expected:\n" + _infoParcel + "\n"
                            + " Found:\n" + _existingParcel);
                }
                // Data's composite key shows up in the key positions: timestamp is 1 and deviceId
                // is 2, matching PRIMARY KEY(`timestamp`, `deviceId`). Swapping those numbers
                // would make equals() fail against a file built by createAllTables().
                final HashMap<String, TableInfo.Column> _columnsData = new HashMap<String, TableInfo.Column>(6);
                _columnsData.put("parcelId", new TableInfo.Column("parcelId", "INTEGER", true, 0, null, 1));
                _columnsData.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 2, null, 1));
                _columnsData.put("temperature", new TableInfo.Column("temperature", "REAL", true, 0, null, 1));
                _columnsData.put("humidity", new TableInfo.Column("humidity", "REAL", true, 0, null, 1));
                _columnsData.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1, null, 1));
                _columnsData.put("hasHumidity", new TableInfo.Column("hasHumidity", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoData = new TableInfo("Data", _columnsData, _foreignKeysData, _indicesData);
                final TableInfo _existingData = TableInfo.read(_db, "Data");
                if (! _infoData.equals(_existingData)) {
                    return new RoomOpenHelper.ValidationResult(false, "Data(pl.draterel.parcellogger.model.Data).\n"
                            + " Expected:\n" + _infoData + "\n"
                            + " Found:\n" + _existingData);
                }
                // timestamp, at position 1, is the only key column of ParcelGps.
                final HashMap<String, TableInfo.Column> _columnsParcelGps = new HashMap<String, TableInfo.Column>(4);
                _columnsParcelGps.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1, null, 1));
                _columnsParcelGps.put("parcelId", new TableInfo.Column("parcelId", "INTEGER", true, 0, null, 1));
                _columnsParcelGps.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
                _columnsParcelGps.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysParcelGps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesParcelGps = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoParcelGps = new TableInfo("ParcelGps", _columnsParcelGps, _foreignKeysParcelGps, _indicesParcelGps);
                final TableInfo _existingParcelGps = TableInfo.read(_db, "ParcelGps");
                if (! _infoParcelGps.equals(_existingParcelGps)) {
                    return new RoomOpenHelper.ValidationResult(false, "ParcelGps(pl.draterel.parcellogger.model.ParcelGps).\n"
                            + " Expected:\n" + _infoParcelGps + "\n"
                            + " Found:\n" + _existingParcelGps);
                }
                // Last table checked; its four entries match the ParcelComment CREATE statement.
                final HashMap<String, TableInfo.Column> _columnsParcelComment = new HashMap<String, TableInfo.Column>(4);
                _columnsParcelComment.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsParcelComment.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                _columnsParcelComment.put("parcelId", new TableInfo.Column("parcelId", "INTEGER", true, 0, null, 1));
                _columnsParcelComment.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysParcelComment = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesParcelComment = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoParcelComment = new TableInfo("ParcelComment", _columnsParcelComment, _foreignKeysParcelComment, _indicesParcelComment);
                final TableInfo _existingParcelComment = TableInfo.read(_db, "ParcelComment");
                if (! _infoParcelComment.equals(_existingParcelComment)) {
                    return new RoomOpenHelper.ValidationResult(false, "ParcelComment(pl.draterel.parcellogger.model.ParcelComment).\n"
                            + " Expected:\n" + _infoParcelComment + "\n"
                            + " Found:\n" + _existingParcelComment);
                }
                // Reached only when all six tables matched; the message is null because there is
                // nothing to report.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "e85c589b8492bb0f72e019a61218d4b5", "1d4518efc9b562136a1c7fddbe76ec8e");
        // Context and file name come from the configuration the caller built.
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // A null context throws here, before any helper is built.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The name is passed through unchanged; with the SQLite open helpers, a null name means an
        // in-memory database rather than a file.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
        // The configured factory, not this class, decides which SupportSQLiteOpenHelper
        // implementation is returned.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public void clearAllTables() {
        // On a first open, getting the writable database can trigger table creation or the schema
        // checks above before any row is deleted.
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        // All six DELETEs run in one transaction. If any of them throws,
        // setTransactionSuccessful() is skipped and endTransaction() in finally rolls back every
        // deletion.
        beginTransaction();
        try {
            for (String table : TABLES) {
                // DELETE without WHERE removes rows but keeps the table definitions, and
                // room_master_table is left alone. AUTOINCREMENT counters are not reset, so after
                // clearing, the next ParcelReport id continues past the highest id ever used.
                _db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Lazy, double-checked creation. The unlocked read returns an existing DataDao cheaply.
     * Otherwise the lock on this database object makes concurrent first callers end up with one
     * instance, because a second caller re-checks the field inside the lock and finds it already
     * set. The DAO is built around this database.
     */
    @Override
    public DataDao dataDao() {
        if (parcelDaoInstance != null) {
            return parcelDaoInstance;
        } else {
            synchronized(this) {
                if(parcelDaoInstance == null) {
                    // Written while holding the lock; because the field is volatile, later
                    // unlocked reads see the finished instance.
                    parcelDaoInstance = new DataDao_Impl(this);
                }
                return parcelDaoInstance;
            }
        }
    }

    /**
     * Same pattern as dataDao(): at most one ParcelCommentDao per database instance.
     */
    @Override
    public ParcelCommentDao parcelCommentDao() {
        if (parcelCommentDaoInstance != null) {
            return parcelCommentDaoInstance;
        } else {
            synchronized(this) {
                if(parcelCommentDaoInstance == null) {
                    parcelCommentDaoInstance = new ParcelCommentDao_Impl(this);
                }
                return parcelCommentDaoInstance;
            }
        }
    }

    /**
     * Same double-checked pattern; the single ParcelDao is kept in the field named
     * parcelReportDaoInstance.
     */
    @Override
    public ParcelDao parcelDao() {
        if (parcelReportDaoInstance != null) {
            return parcelReportDaoInstance;
        } else {
            synchronized(this) {
                if(parcelReportDaoInstance == null) {
                    parcelReportDaoInstance = new ParcelDao_Impl(this);
                }
                return parcelReportDaoInstance;
            }
        }
    }

    /**
     * Same pattern, giving at most one ParcelGpsDao per database instance.
     */
    @Override
    public ParcelGpsDao parcelGpsDao() {
        if (parcelGpsDaoInstance != null) {
            return parcelGpsDaoInstance;
        } else {
            synchronized(this) {
                if(parcelGpsDaoInstance == null) {
                    parcelGpsDaoInstance = new ParcelGpsDao_Impl(this);
                }
                return parcelGpsDaoInstance;
            }
        }
    }

    /**
     * Same pattern: at most one ParcelProccessDao per database instance.
     */
    @Override
    public ParcelProccessDao parcelProcessDao() {
        if (parcelProccessDaoInstance != null) {
            return parcelProccessDaoInstance;
        } else {
            synchronized(this) {
                if(parcelProccessDaoInstance == null) {
                    parcelProccessDaoInstance = new ParcelProccessDao_Impl(this);
                }
                return parcelProccessDaoInstance;
            }
        }
    }

    /**
     * Same pattern: at most one ParcelReportDao per database instance.
     */
    @Override
    public ParcelReportDao parcelReportDao() {
        if (parcelDataDaoInstance != null) {
            return parcelDataDaoInstance;
        } else {
            synchronized(this) {
                if(parcelDataDaoInstance == null) {
                    parcelDataDaoInstance = new ParcelReportDao_Impl(this);
                }
                return parcelDataDaoInstance;
            }
        }
    }
}
