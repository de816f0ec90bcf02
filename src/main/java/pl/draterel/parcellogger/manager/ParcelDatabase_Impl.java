package pl.draterel.parcellogger.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.AlarmConfigDao;
import unnamed.DataDao;
import unnamed.MeasurementDao;
import unnamed.ParcelCommentDao;
import unnamed.ParcelDao;
import unnamed.ParcelDaoBase;
import unnamed.ParcelEntityDao;
import unnamed.ParcelGpsDao;
import unnamed.ReportDao;
import unnamed.ReportDaoBase;
import unnamed.SensorDao;
import unnamed.SettingsDao;
import unnamed.eg;
import unnamed.jg;
import unnamed.kg;
import unnamed.ng;
import unnamed.qf;
import unnamed.vf;
import unnamed.xf;

/**
 * Database with six tables, each reached through a lazily created DAO getter. Adding a table means
 * changing the CREATE statements in a(), the table list in d() and a check block in b() together.
 */
public final class ParcelDatabase_Impl extends ParcelDatabase {
    /**
     * Set by sensorDao() to a ParcelEntityDao. The field is volatile so the getter's unlocked
     * first read sees a fully built instance.
     */
    public volatile SensorDao parcelProccessDaoInstance;

    /**
     * Set by eventDao() to a ReportDao.
     */
    public volatile ReportDaoBase parcelDataDaoInstance;

    /**
     * Set by pageDao() to a ParcelDao.
     */
    public volatile ParcelDaoBase parcelReportDaoInstance;

    /**
     * Set by alarmConfigDao() to a DataDao.
     */
    public volatile AlarmConfigDao parcelDaoInstance;

    /**
     * Set by settingsDao() to a ParcelGpsDao.
     */
    public volatile SettingsDao parcelGpsDaoInstance;

    /**
     * Set by measurementDao() to a ParcelCommentDao.
     */
    public volatile MeasurementDao parcelCommentDaoInstance;

    /**
     * Lists the six tables in creation order. The two empty maps mean no shadow tables and no
     * views.
     */
    @Override
    public vf d() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new vf(this, _shadowTablesMap, _viewTables, "ParcelProccess","ParcelReport","Parcel","Data","ParcelGps","ParcelComment");
    }

    /**
     * Builds the open helper from the configuration. The callback creates and checks the schema
     * and carries two hash strings; the first is the same literal that a() stores in
     * room_master_table.
     */
    @Override
    public kg e(qf configuration) {
        // schema version 5
        final xf _openCallback = new xf(configuration, new xf.a(5) {
            // IF NOT EXISTS and INSERT OR REPLACE let this run against a file that already holds
            // these tables without failing. An existing table keeps its old definition, which b()
            // then checks.
            @Override
            public void a(jg _db) {
                final ng _frameworkDb = (ng) _db;
                // The only column is the key, so there is at most one row per parcelType.
                _frameworkDb.e.execSQL("CREATE TABLE IF NOT EXISTS `ParcelProccess` (`parcelType` INTEGER NOT NULL, PRIMARY KEY(`parcelType`))");
                // With AUTOINCREMENT, SQLite never reissues the id of a deleted row, unlike a
                // plain INTEGER PRIMARY KEY.
                _frameworkDb.e.execSQL("CREATE TABLE IF NOT EXISTS `ParcelReport` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parcelType` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `isInProgress` INTEGER NOT NULL)");
                // reportId, deviceId and the parcelId columns elsewhere have no FOREIGN KEY
                // clause. SQLite neither checks that the referenced row exists nor removes
                // dependent rows on delete.
                _frameworkDb.e.execSQL("CREATE TABLE IF NOT EXISTS `Parcel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAt` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `reportId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `name` TEXT NOT NULL, `comment` TEXT NOT NULL, `tempLow` REAL NOT NULL, `tempHigh` REAL NOT NULL, `humLow` REAL NOT NULL, `humHigh` REAL NOT NULL, `interval` INTEGER NOT NULL, `send` INTEGER NOT NULL, `received` INTEGER NOT NULL, `sent` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, `config` INTEGER NOT NULL, `ended` INTEGER NOT NULL)");
                // The key is (timestamp, deviceId): one reading per device per timestamp, whatever
                // its parcelId.
                _frameworkDb.e.execSQL("CREATE TABLE IF NOT EXISTS `Data` (`parcelId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `temperature` REAL NOT NULL, `humidity` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `hasHumidity` INTEGER NOT NULL, PRIMARY KEY(`timestamp`, `deviceId`))");
                // Keyed by timestamp alone, so there is at most one GPS row per timestamp across
                // all parcels.
                _frameworkDb.e.execSQL("CREATE TABLE IF NOT EXISTS `ParcelGps` (`timestamp` INTEGER NOT NULL, `parcelId` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, PRIMARY KEY(`timestamp`))");
                _frameworkDb.e.execSQL("CREATE TABLE IF NOT EXISTS `ParcelComment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAt` INTEGER NOT NULL, `parcelId` INTEGER NOT NULL, `text` TEXT NOT NULL)");
                _frameworkDb.e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash. The same literal is passed as the first hash to
                // the callback below, so the two must change together.
                _frameworkDb.e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e85c589b8492bb0f72e019a61218d4b5')");
            }

            // Compares every table with the schema the entities expect.
            @Override
            public xf.b b(jg _db) {
                // Tables are checked in creation order and b() returns at the first mismatch, so
                // the message names only one table even when several differ.
                final HashMap<String, eg.a> _columnsParcelProccess = new HashMap<String, eg.a>(1);
                // The number after true is the column's place in the PRIMARY KEY, and 0 when the
                // column is outside it. Keep it in step with the CREATE statement in a().
                _columnsParcelProccess.put("parcelType", new eg.a("parcelType", "INTEGER", true, 1, null, 1));
                // These sets are empty because a() declares no FOREIGN KEY and no CREATE INDEX;
                // adding either there needs matching entries here.
                final HashSet<eg.b> _foreignKeysParcelProccess = new HashSet<eg.b>(0);
                final HashSet<eg.d> _indicesParcelProccess = new HashSet<eg.d>(0);
                final eg _infoParcelProccess = new eg("ParcelProccess", _columnsParcelProccess, _foreignKeysParcelProccess, _indicesParcelProccess);
                final eg _existingParcelProccess = eg.a(_db, "ParcelProccess");
                if (! _infoParcelProccess.equals(_existingParcelProccess)) {
                    return new xf.b(false, "ParcelProccess(pl.draterel.parcellogger.model.ParcelProccess).\n"
                            + " Expected:\n" + _infoParcelProccess + "\n"
                            + " Found:\n" + _existingParcelProccess);
                }
                final HashMap<String, eg.a> _columnsParcelReport = new HashMap<String, eg.a>(4);
                _columnsParcelReport.put("id", new eg.a("id", "INTEGER", true, 1, null, 1));
                _columnsParcelReport.put("parcelType", new eg.a("parcelType", "INTEGER", true, 0, null, 1));
                _columnsParcelReport.put("createdAt", new eg.a("createdAt", "INTEGER", true, 0, null, 1));
                _columnsParcelReport.put("isInProgress", new eg.a("isInProgress", "INTEGER", true, 0, null, 1));
                final HashSet<eg.b> _foreignKeysParcelReport = new HashSet<eg.b>(0);
                final HashSet<eg.d> _indicesParcelReport = new HashSet<eg.d>(0);
                final eg _infoParcelReport = new eg("ParcelReport", _columnsParcelReport, _foreignKeysParcelReport, _indicesParcelReport);
                final eg _existingParcelReport = eg.a(_db, "ParcelReport");
                if (! _infoParcelReport.equals(_existingParcelReport)) {
                    return new xf.b(false, "ParcelReport(pl.draterel.parcellogger.model.ParcelReport).\n"
                            + " Expected:\n" + _infoParcelReport + "\n"
                            + " Found:\n" + _existingParcelReport);
                }
                final HashMap<String, eg.a> _columnsParcel = new HashMap<String, eg.a>(18);
                _columnsParcel.put("id", new eg.a("id", "INTEGER", true, 1, null, 1));
                _columnsParcel.put("createdAt", new eg.a("createdAt", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("receivedAt", new eg.a("receivedAt", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("reportId", new eg.a("reportId", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("deviceId", new eg.a("deviceId", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("name", new eg.a("name", "TEXT", true, 0, null, 1));
                _columnsParcel.put("comment", new eg.a("comment", "TEXT", true, 0, null, 1));
                _columnsParcel.put("tempLow", new eg.a("tempLow", "REAL", true, 0, null, 1));
                _columnsParcel.put("tempHigh", new eg.a("tempHigh", "REAL", true, 0, null, 1));
                _columnsParcel.put("humLow", new eg.a("humLow", "REAL", true, 0, null, 1));
                _columnsParcel.put("humHigh", new eg.a("humHigh", "REAL", true, 0, null, 1));
                _columnsParcel.put("interval", new eg.a("interval", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("send", new eg.a("send", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("received", new eg.a("received", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("sent", new eg.a("sent", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("hidden", new eg.a("hidden", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("config", new eg.a("config", "INTEGER", true, 0, null, 1));
                _columnsParcel.put("ended", new eg.a("ended", "INTEGER", true, 0, null, 1));
                final HashSet<eg.b> _foreignKeysParcel = new HashSet<eg.b>(0);
                final HashSet<eg.d> _indicesParcel = new HashSet<eg.d>(0);
                final eg _infoParcel = new eg("Parcel", _columnsParcel, _foreignKeysParcel, _indicesParcel);
                final eg _existingParcel = eg.a(_db, "Parcel");
                if (! _infoParcel.equals(_existingParcel)) {
                    return new xf.b(false, "Parcel(pl.draterel.parcellogger.model.Parcel).\n"
                            + " Expected:\n" + _infoParcel + "\n"
                            + " Found:\n" + _existingParcel);
                }
                final HashMap<String, eg.a> _columnsData = new HashMap<String, eg.a>(6);
                _columnsData.put("parcelId", new eg.a("parcelId", "INTEGER", true, 0, null, 1));
                // timestamp is 1 and deviceId is 2 because the key is declared as (timestamp,
                // deviceId). Reordering that clause swaps these numbers.
                _columnsData.put("deviceId", new eg.a("deviceId", "INTEGER", true, 2, null, 1));
                _columnsData.put("temperature", new eg.a("temperature", "REAL", true, 0, null, 1));
                _columnsData.put("humidity", new eg.a("humidity", "REAL", true, 0, null, 1));
                _columnsData.put("timestamp", new eg.a("timestamp", "INTEGER", true, 1, null, 1));
                _columnsData.put("hasHumidity", new eg.a("hasHumidity", "INTEGER", true, 0, null, 1));
                final HashSet<eg.b> _foreignKeysData = new HashSet<eg.b>(0);
                final HashSet<eg.d> _indicesData = new HashSet<eg.d>(0);
                final eg _infoData = new eg("Data", _columnsData, _foreignKeysData, _indicesData);
                final eg _existingData = eg.a(_db, "Data");
                if (! _infoData.equals(_existingData)) {
                    return new xf.b(false, "Data(pl.draterel.parcellogger.model.Data).\n"
                            + " Expected:\n" + _infoData + "\n"
                            + " Found:\n" + _existingData);
                }
                final HashMap<String, eg.a> _columnsParcelGps = new HashMap<String, eg.a>(4);
                _columnsParcelGps.put("timestamp", new eg.a("timestamp", "INTEGER", true, 1, null, 1));
                _columnsParcelGps.put("parcelId", new eg.a("parcelId", "INTEGER", true, 0, null, 1));
                _columnsParcelGps.put("lat", new eg.a("lat", "REAL", true, 0, null, 1));
                _columnsParcelGps.put("lng", new eg.a("lng", "REAL", true, 0, null, 1));
                final HashSet<eg.b> _foreignKeysParcelGps = new HashSet<eg.b>(0);
                final HashSet<eg.d> _indicesParcelGps = new HashSet<eg.d>(0);
                final eg _infoParcelGps = new eg("ParcelGps", _columnsParcelGps, _foreignKeysParcelGps, _indicesParcelGps);
                final eg _existingParcelGps = eg.a(_db, "ParcelGps");
                if (! _infoParcelGps.equals(_existingParcelGps)) {
                    return new xf.b(false, "ParcelGps(pl.draterel.parcellogger.model.ParcelGps).\n"
                            + " Expected:\n" + _infoParcelGps + "\n"
                            + " Found:\n" + _existingParcelGps);
                }
                final HashMap<String, eg.a> _columnsParcelComment = new HashMap<String, eg.a>(4);
                _columnsParcelComment.put("id", new eg.a("id", "INTEGER", true, 1, null, 1));
                _columnsParcelComment.put("createdAt", new eg.a("createdAt", "INTEGER", true, 0, null, 1));
                _columnsParcelComment.put("parcelId", new eg.a("parcelId", "INTEGER", true, 0, null, 1));
                _columnsParcelComment.put("text", new eg.a("text", "TEXT", true, 0, null, 1));
                final HashSet<eg.b> _foreignKeysParcelComment = new HashSet<eg.b>(0);
                final HashSet<eg.d> _indicesParcelComment = new HashSet<eg.d>(0);
                final eg _infoParcelComment = new eg("ParcelComment", _columnsParcelComment, _foreignKeysParcelComment, _indicesParcelComment);
                final eg _existingParcelComment = eg.a(_db, "ParcelComment");
                if (! _infoParcelComment.equals(_existingParcelComment)) {
                    return new xf.b(false, "ParcelComment(pl.draterel.parcellogger.model.ParcelComment).\n"
                            + " Expected:\n" + _infoParcelComment + "\n"
                            + " Found:\n" + _existingParcelComment);
                }
                // Reached only when all six tables matched.
                return new xf.b(true, null);
            }
        }, "e85c589b8492bb0f72e019a61218d4b5", "1d4518efc9b562136a1c7fddbe76ec8e");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // Only the context is checked; the name is passed on as read.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final kg.b _sqliteConfig = new kg.b(_context, _name, _openCallback);
        return configuration.a.a(_sqliteConfig);
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second check
     * inside the lock stops two threads from each creating a DataDao. All six getters lock on
     * this, so they also wait on one another.
     */
    @Override
    public AlarmConfigDao alarmConfigDao() {
        if (parcelDaoInstance != null) {
            return parcelDaoInstance;
        } else {
            synchronized(this) {
                if(parcelDaoInstance == null) {
                    parcelDaoInstance = new DataDao(this);
                }
                return parcelDaoInstance;
            }
        }
    }

    /**
     * Same pattern as alarmConfigDao(): at most one ParcelCommentDao per database instance.
     */
    @Override
    public MeasurementDao measurementDao() {
        if (parcelCommentDaoInstance != null) {
            return parcelCommentDaoInstance;
        } else {
            synchronized(this) {
                if(parcelCommentDaoInstance == null) {
                    parcelCommentDaoInstance = new ParcelCommentDao(this);
                }
                return parcelCommentDaoInstance;
            }
        }
    }

    /**
     * Same pattern: at most one ParcelDao per database instance.
     */
    @Override
    public ParcelDaoBase pageDao() {
        if (parcelReportDaoInstance != null) {
            return parcelReportDaoInstance;
        } else {
            synchronized(this) {
                if(parcelReportDaoInstance == null) {
                    parcelReportDaoInstance = new ParcelDao(this);
                }
                return parcelReportDaoInstance;
            }
        }
    }

    /**
     * Same pattern: at most one ParcelGpsDao per database instance.
     */
    @Override
    public SettingsDao settingsDao() {
        if (parcelGpsDaoInstance != null) {
            return parcelGpsDaoInstance;
        } else {
            synchronized(this) {
                if(parcelGpsDaoInstance == null) {
                    parcelGpsDaoInstance = new ParcelGpsDao(this);
                }
                return parcelGpsDaoInstance;
            }
        }
    }

    /**
     * Same pattern: at most one ParcelEntityDao per database instance.
     */
    @Override
    public SensorDao sensorDao() {
        if (parcelProccessDaoInstance != null) {
            return parcelProccessDaoInstance;
        } else {
            synchronized(this) {
                if(parcelProccessDaoInstance == null) {
                    parcelProccessDaoInstance = new ParcelEntityDao(this);
                }
                return parcelProccessDaoInstance;
            }
        }
    }

    /**
     * Same pattern: at most one ReportDao per database instance.
     */
    @Override
    public ReportDaoBase eventDao() {
        if (parcelDataDaoInstance != null) {
            return parcelDataDaoInstance;
        } else {
            synchronized(this) {
                if(parcelDataDaoInstance == null) {
                    parcelDataDaoInstance = new ReportDao(this);
                }
                return parcelDataDaoInstance;
            }
        }
    }
}
