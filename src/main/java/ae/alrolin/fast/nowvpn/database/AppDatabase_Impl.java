package ae.alrolin.fast.nowvpn.database;

import ae.alrolin.fast.nowvpn.database.dao.VPNDao;
import ae.alrolin.fast.nowvpn.database.dao.VPNDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Hand-written in place of Room's generated class (no annotation processing here); Room.databaseBuilder
 * finds it by name. The tables and columns must match what VPNDao_Impl reads and writes.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Every table the schema creates. Dropping, clearing and the invalidation tracker all walk this
   * list, so a new table must be added here as well as in createAllTables.
   */
  private static final String[] TABLES = {"VPNObject", "Country", "CountryTimeUpdate", "FBConfig", "AppPackage"};

  /**
   * Used as both the identity hash and the legacy hash. Room stores it in the database file and
   * compares it on open, so changing it makes existing files fail that check.
   */
  private static final String IDENTITY_HASH = "ae.alrolin.fast.nowvpn.AppDatabase.v1";

  private volatile VPNDao _vPNDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1. Raising it needs a migration, or a destructive fallback in the builder
    // configuration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names and NOT NULL flags must match what VPNDao_Impl binds and reads. HostName is
        // the key, so two servers with the same host name cannot both be stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VPNObject` (`HostName` TEXT NOT NULL, `DateCreated` TEXT, `CountryLong` TEXT, `OpenVPN_ConfigData_Base64` TEXT, `Name` TEXT, `CountryId` INTEGER NOT NULL, `Speed` TEXT, `Ping` TEXT, `CountryShort` TEXT, `Score` TEXT, `IP` TEXT, `isUsingPassword` INTEGER NOT NULL, `userName` TEXT, `password` TEXT, `profile` TEXT NOT NULL, PRIMARY KEY(`HostName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Country` (`name` TEXT NOT NULL, `code` TEXT NOT NULL, `score` INTEGER NOT NULL, PRIMARY KEY(`code`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CountryTimeUpdate` (`countryShort` TEXT NOT NULL, `lastUpdate` INTEGER NOT NULL, PRIMARY KEY(`countryShort`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FBConfig` (`key` INTEGER NOT NULL, `lastUpdate` INTEGER NOT NULL, `lastUpdateCountry` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppPackage` (`packageName` TEXT NOT NULL, `appName` TEXT NOT NULL, `appIcon` INTEGER NOT NULL, PRIMARY KEY(`packageName`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Tables are dropped before the callbacks hear of the destructive migration.
        for (String table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is recorded and the tracker set up before user callbacks run, so a callback
        // can already query through Room.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Always passes, so the file's schema is never checked against the entities. A mismatch
        // shows only when a query touches a missing column.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // A null configuration name gives an in-memory database.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread. Deleting every row and VACUUM can be slow.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends, because VACUUM fails inside one.
      // The inTransaction check skips VACUUM while a caller's outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VPNDao vpnDao() {
    // Double-checked lazy creation. The volatile read lets the fast path skip the lock, and the
    // second check under the lock keeps one DAO per database.
    if (_vPNDao != null) {
      return _vPNDao;
    }
    synchronized (this) {
      if (_vPNDao == null) {
        _vPNDao = new VPNDao_Impl(this);
      }
      return _vPNDao;
    }
  }
}
