/*
 * Stores and reads VPN server records, countries, per-country refresh times, one config row and a
 * list of app packages in a Room database, mapping each model class to its table. Writes go
 * through insertion adapters that use INSERT OR REPLACE, so a row that clashes on a unique or
 * primary key overwrites the old row instead of failing. Deletes by filter go through shared
 * prepared statements that are acquired, bound, run and released. Each write runs in its own
 * transaction, committed only when setTransactionSuccessful is reached before endTransaction, so
 * an exception rolls it back. Reads bind arguments into a pooled query, walk a Cursor matching
 * columns by name into model objects, and close and release both in finally.
 */
package ae.alrolin.fast.nowvpn.database.dao;

import ae.alrolin.fast.nowvpn.model.AppPackage;
import ae.alrolin.fast.nowvpn.model.Country;
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate;
import ae.alrolin.fast.nowvpn.model.FBConfig;
import ae.alrolin.fast.nowvpn.model.VPNObject;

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
 * Implements VPNDao over a single RoomDatabase; every adapter and shared statement below is tied
 * to that same database in the constructor, so all of them join whatever transaction the DAO
 * method opens on it.
 */
public final class VPNDao_Impl implements VPNDao {
  /**
   * Database handle used to open transactions and run queries; the adapters run their SQL through
   * this same instance.
   */
  private final RoomDatabase __db;

  /**
   * Writes VPNObject rows with INSERT OR REPLACE; used by addVPN, which passes a whole list
   * through it inside one transaction.
   */
  private final EntityInsertionAdapter<VPNObject> __insertionAdapterOfVPNObject;

  private final EntityInsertionAdapter<Country> __insertionAdapterOfCountry;

  private final EntityInsertionAdapter<CountryTimeUpdate> __insertionAdapterOfCountryTimeUpdate;

  private final EntityInsertionAdapter<FBConfig> __insertionAdapterOfFBConfig;

  private final EntityInsertionAdapter<AppPackage> __insertionAdapterOfAppPackage;

  /**
   * Deletes an AppPackage row by packageName only; the other fields of the object passed in play
   * no part in matching.
   */
  private final EntityDeletionOrUpdateAdapter<AppPackage> __deletionAdapterOfAppPackage;

  /**
   * Each SharedSQLiteStatement holds one fixed SQL text and is acquired and released around a
   * single execution by its DAO method.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteVPN;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCountry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteVPNOfCountry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteVPNBook;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllDisallow;

  /**
   * Only builds the adapters and statement holders; no SQL runs here, and each query text is
   * requested from createQuery when the holder first needs a statement.
   */
  public VPNDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVPNObject = new EntityInsertionAdapter<VPNObject>(__db) {
      @Override
      public String createQuery() {
        // Fifteen placeholders in this column order; bind below must fill indexes 1 to 15 in the
        // same order, so adding or moving a column means changing both lists together.
        return "INSERT OR REPLACE INTO `VPNObject` (`HostName`,`DateCreated`,`CountryLong`,`OpenVPN_ConfigData_Base64`,`Name`,`CountryId`,`Speed`,`Ping`,`CountryShort`,`Score`,`IP`,`isUsingPassword`,`userName`,`password`,`profile`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VPNObject value) {
        // Nullable text fields are bound with bindNull rather than passing null to bindString,
        // which does not accept null; so a VPNObject with no host name is stored with a NULL
        // HostName.
        if (value.getHostName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getHostName());
        }
        if (value.getDateCreated() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDateCreated());
        }
        if (value.getCountryLong() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCountryLong());
        }
        if (value.getOpenVPN_ConfigData_Base64() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOpenVPN_ConfigData_Base64());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        // Country id has no null branch and is always bound as a number; it is read back with
        // getInt in the queries below.
        stmt.bindLong(6, value.getCountryId());
        if (value.getSpeed() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSpeed());
        }
        if (value.getPing() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPing());
        }
        if (value.getCountryShort() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCountryShort());
        }
        if (value.getScore() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getScore());
        }
        if (value.getIP() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getIP());
        }
        // The boolean is stored as an integer: true becomes 1 and false becomes 0; the readers
        // turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.isUsingPassword() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getUserName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserName());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPassword());
        }
        if (value.getProfile() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getProfile());
        }
      }
    };
    this.__insertionAdapterOfCountry = new EntityInsertionAdapter<Country>(__db) {
      @Override
      public String createQuery() {
        // Score is the sort key for getListCountry, which returns countries highest score first.
        return "INSERT OR REPLACE INTO `Country` (`name`,`code`,`score`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Country value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCode());
        }
        // Score is bound as a long with no null case; getListCountry and getCountryByCode read it
        // back with getLong.
        stmt.bindLong(3, value.getScore());
      }
    };
    this.__insertionAdapterOfCountryTimeUpdate = new EntityInsertionAdapter<CountryTimeUpdate>(__db) {
      @Override
      public String createQuery() {
        // Because of OR REPLACE, saving a second time for a clashing key overwrites the earlier
        // lastUpdate instead of throwing, which lets updateTimeUpdate work as an upsert.
        return "INSERT OR REPLACE INTO `CountryTimeUpdate` (`countryShort`,`lastUpdate`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CountryTimeUpdate value) {
        if (value.getCountryShort() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCountryShort());
        }
        // lastUpdate is bound as a long and read back with getLong in getTimeUpdateOfCountry, so
        // no precision is lost either way.
        stmt.bindLong(2, value.getLastUpdate());
      }
    };
    this.__insertionAdapterOfFBConfig = new EntityInsertionAdapter<FBConfig>(__db) {
      @Override
      public String createQuery() {
        // getFBConfig reads only the row whose key is 1, so a config saved here under any other
        // key is stored but never returned by that reader.
        return "INSERT OR REPLACE INTO `FBConfig` (`key`,`lastUpdate`,`lastUpdateCountry`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FBConfig value) {
        // All three config fields are numeric and are bound with no null handling.
        stmt.bindLong(1, value.getKey());
        stmt.bindLong(2, value.getLastUpdate());
        stmt.bindLong(3, value.getLastUpdateCountry());
      }
    };
    this.__insertionAdapterOfAppPackage = new EntityInsertionAdapter<AppPackage>(__db) {
      @Override
      public String createQuery() {
        // Used both for a single package and for a list; the list form writes every item inside
        // the caller's one transaction.
        return "INSERT OR REPLACE INTO `AppPackage` (`packageName`,`appName`,`appIcon`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppPackage value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppName());
        }
        // appIcon is kept as an integer and read back with getInt in getListAppDisallow.
        stmt.bindLong(3, value.getAppIcon());
      }
    };
    this.__deletionAdapterOfAppPackage = new EntityDeletionOrUpdateAdapter<AppPackage>(__db) {
      @Override
      public String createQuery() {
        // Removing a package that is not in the table matches no row and is not an error.
        return "DELETE FROM `AppPackage` WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppPackage value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
      }
    };
    this.__preparedStmtOfDeleteVPN = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite compares column names without regard to case, so hostName here refers to the
        // HostName column written by the insert adapter. Binding NULL makes the comparison never
        // true, so no rows are removed.
        final String _query = "Delete from VPNObject where hostName = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllCountry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from Country";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteVPNOfCountry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every server of one country in one statement; a NULL argument matches nothing.
        final String _query = "Delete from VPNObject where CountryShort = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteVPNBook = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses the same filter as getVPNBook, so this removes exactly the rows that reader
        // returns.
        final String _query = "Delete from VPNObject where userName IS NOT NULL";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllDisallow = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the whole package table, unlike removeAppDisallow, which removes one package.
        final String _query = "DELETE from AppPackage";
        return _query;
      }
    };
  }

  /**
   * The whole list is written in one transaction, so either every item is saved or none is if an
   * insert throws; an empty list simply commits nothing.
   */
  @Override
  public void addVPN(final List<VPNObject> vpnOfCountry) {
    // Refuses a blocking call made while a coroutine-based transaction is in progress, before any
    // statement runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVPNObject.insert(vpnOfCountry);
      // Marks the transaction for commit; if insert throws, this line is skipped and
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Items are added or replaced but never removed; deleteAllCountry must be called first to drop
   * countries missing from a new list.
   */
  @Override
  public void addCountry(final List<Country> listCountry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCountry.insert(listCountry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Upsert of one refresh time: the OR REPLACE insert overwrites an existing clashing row instead
   * of failing.
   */
  @Override
  public void updateTimeUpdate(final CountryTimeUpdate update) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCountryTimeUpdate.insert(update);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Saves the config row; to be seen by getFBConfig its key must be 1.
   */
  @Override
  public void updateFBConfig(final FBConfig fbConfig) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFBConfig.insert(fbConfig);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Adds or replaces one package in its own transaction.
   */
  @Override
  public void insertAppDisallow(final AppPackage appPackage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppPackage.insert(appPackage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Writes the whole list under one transaction, so a failure part way leaves none of the list
   * stored.
   */
  @Override
  public void insertListAppDisallow(final List<AppPackage> listAppDisallow) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppPackage.insert(listAppDisallow);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handle runs the DELETE bound with this package's name; an absent package leaves the table
   * unchanged.
   */
  @Override
  public void removeAppDisallow(final AppPackage appPackage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppPackage.handle(appPackage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVPN(final String hostName) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it is handed back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVPN.acquire();
    int _argIndex = 1;
    // A null host name is bound as NULL, which the equality filter never matches, so
    // deleteVPN(null) deletes nothing.
    if (hostName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, hostName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release must follow endTransaction; releasing while the statement could still be used in
      // the open transaction would let another caller bind over it.
      __preparedStmtOfDeleteVPN.release(_stmt);
    }
  }

  /**
   * Empties the Country table in one transaction; other tables, including VPNObject rows of those
   * countries, are not touched.
   */
  @Override
  public void deleteAllCountry() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCountry.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllCountry.release(_stmt);
    }
  }

  /**
   * Deletes every server whose CountryShort equals the argument; with a null argument nothing is
   * deleted.
   */
  @Override
  public void deleteVPNOfCountry(final String short_name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVPNOfCountry.acquire();
    int _argIndex = 1;
    if (short_name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, short_name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVPNOfCountry.release(_stmt);
    }
  }

  /**
   * Removes only rows that carry a user name; rows with a NULL userName stay.
   */
  @Override
  public void deleteVPNBook() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVPNBook.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVPNBook.release(_stmt);
    }
  }

  /**
   * Clears all stored packages in one statement; getListAppDisallow returns an empty list
   * afterwards.
   */
  @Override
  public void removeAllDisallow() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllDisallow.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllDisallow.release(_stmt);
    }
  }

  /**
   * Returns every server of one country; with no match, or with a null argument, the result is an
   * empty list, never null.
   */
  @Override
  public List<VPNObject> getVPNOfCountry(final String shortName) {
    final String _sql = "Select * from VPNObject where CountryShort = ?";
    // The second argument is the number of bound parameters, one here, matching the single
    // placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (shortName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shortName);
    }
    // The check runs after binding but before the query is sent.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws here,
      // before any row is mapped.
      final int _cursorIndexOfHostName = CursorUtil.getColumnIndexOrThrow(_cursor, "HostName");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfCountryLong = CursorUtil.getColumnIndexOrThrow(_cursor, "CountryLong");
      final int _cursorIndexOfOpenVPNConfigDataBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "OpenVPN_ConfigData_Base64");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
      final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "CountryId");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "Speed");
      final int _cursorIndexOfPing = CursorUtil.getColumnIndexOrThrow(_cursor, "Ping");
      final int _cursorIndexOfCountryShort = CursorUtil.getColumnIndexOrThrow(_cursor, "CountryShort");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "Score");
      final int _cursorIndexOfIP = CursorUtil.getColumnIndexOrThrow(_cursor, "IP");
      final int _cursorIndexOfIsUsingPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "isUsingPassword");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "profile");
      // The list is pre-sized to the cursor's row count, so for 3 matching rows it never grows
      // while filling.
      final List<VPNObject> _result = new ArrayList<VPNObject>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final VPNObject _item;
        _item = new VPNObject();
        final String _tmpHostName;
        _tmpHostName = _cursor.getString(_cursorIndexOfHostName);
        _item.setHostName(_tmpHostName);
        final String _tmpDateCreated;
        _tmpDateCreated = _cursor.getString(_cursorIndexOfDateCreated);
        _item.setDateCreated(_tmpDateCreated);
        final String _tmpCountryLong;
        _tmpCountryLong = _cursor.getString(_cursorIndexOfCountryLong);
        _item.setCountryLong(_tmpCountryLong);
        final String _tmpOpenVPN_ConfigData_Base64;
        _tmpOpenVPN_ConfigData_Base64 = _cursor.getString(_cursorIndexOfOpenVPNConfigDataBase64);
        _item.setOpenVPN_ConfigData_Base64(_tmpOpenVPN_ConfigData_Base64);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpCountryId;
        _tmpCountryId = _cursor.getInt(_cursorIndexOfCountryId);
        _item.setCountryId(_tmpCountryId);
        final String _tmpSpeed;
        _tmpSpeed = _cursor.getString(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final String _tmpPing;
        _tmpPing = _cursor.getString(_cursorIndexOfPing);
        _item.setPing(_tmpPing);
        final String _tmpCountryShort;
        _tmpCountryShort = _cursor.getString(_cursorIndexOfCountryShort);
        _item.setCountryShort(_tmpCountryShort);
        final String _tmpScore;
        _tmpScore = _cursor.getString(_cursorIndexOfScore);
        _item.setScore(_tmpScore);
        final String _tmpIP;
        _tmpIP = _cursor.getString(_cursorIndexOfIP);
        _item.setIP(_tmpIP);
        final boolean _tmpIsUsingPassword;
        final int _tmp;
        // Reverses the 1 or 0 written by the insert adapter: a stored 1 gives true, a stored 0
        // gives false, and any other nonzero number also gives true.
        _tmp = _cursor.getInt(_cursorIndexOfIsUsingPassword);
        _tmpIsUsingPassword = _tmp != 0;
        _item.setUsingPassword(_tmpIsUsingPassword);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.setPassword(_tmpPassword);
        final String _tmpProfile;
        _tmpProfile = _cursor.getString(_cursorIndexOfProfile);
        _item.setProfile(_tmpProfile);
        _result.add(_item);
      }
      // Rows come back in whatever order SQLite returns them, since the query has no ORDER BY.
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both sit in finally, so they happen even
      // if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns all servers that have a user name, the same set that deleteVPNBook removes; the
   * mapping matches getVPNOfCountry field for field, so a change to VPNObject's columns must be
   * made in both readers.
   */
  @Override
  public List<VPNObject> getVPNBook() {
    final String _sql = "Select * from VPNObject where userName IS NOT NULL";
    // No parameters are bound, so the argument count is zero.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfHostName = CursorUtil.getColumnIndexOrThrow(_cursor, "HostName");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfCountryLong = CursorUtil.getColumnIndexOrThrow(_cursor, "CountryLong");
      final int _cursorIndexOfOpenVPNConfigDataBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "OpenVPN_ConfigData_Base64");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
      final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "CountryId");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "Speed");
      final int _cursorIndexOfPing = CursorUtil.getColumnIndexOrThrow(_cursor, "Ping");
      final int _cursorIndexOfCountryShort = CursorUtil.getColumnIndexOrThrow(_cursor, "CountryShort");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "Score");
      final int _cursorIndexOfIP = CursorUtil.getColumnIndexOrThrow(_cursor, "IP");
      final int _cursorIndexOfIsUsingPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "isUsingPassword");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "profile");
      final List<VPNObject> _result = new ArrayList<VPNObject>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final VPNObject _item;
        _item = new VPNObject();
        final String _tmpHostName;
        _tmpHostName = _cursor.getString(_cursorIndexOfHostName);
        _item.setHostName(_tmpHostName);
        final String _tmpDateCreated;
        _tmpDateCreated = _cursor.getString(_cursorIndexOfDateCreated);
        _item.setDateCreated(_tmpDateCreated);
        final String _tmpCountryLong;
        _tmpCountryLong = _cursor.getString(_cursorIndexOfCountryLong);
        _item.setCountryLong(_tmpCountryLong);
        final String _tmpOpenVPN_ConfigData_Base64;
        _tmpOpenVPN_ConfigData_Base64 = _cursor.getString(_cursorIndexOfOpenVPNConfigDataBase64);
        _item.setOpenVPN_ConfigData_Base64(_tmpOpenVPN_ConfigData_Base64);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpCountryId;
        _tmpCountryId = _cursor.getInt(_cursorIndexOfCountryId);
        _item.setCountryId(_tmpCountryId);
        final String _tmpSpeed;
        _tmpSpeed = _cursor.getString(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final String _tmpPing;
        _tmpPing = _cursor.getString(_cursorIndexOfPing);
        _item.setPing(_tmpPing);
        final String _tmpCountryShort;
        _tmpCountryShort = _cursor.getString(_cursorIndexOfCountryShort);
        _item.setCountryShort(_tmpCountryShort);
        final String _tmpScore;
        _tmpScore = _cursor.getString(_cursorIndexOfScore);
        _item.setScore(_tmpScore);
        final String _tmpIP;
        _tmpIP = _cursor.getString(_cursorIndexOfIP);
        _item.setIP(_tmpIP);
        final boolean _tmpIsUsingPassword;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsUsingPassword);
        _tmpIsUsingPassword = _tmp != 0;
        _item.setUsingPassword(_tmpIsUsingPassword);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.setPassword(_tmpPassword);
        final String _tmpProfile;
        _tmpProfile = _cursor.getString(_cursorIndexOfProfile);
        _item.setProfile(_tmpProfile);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every country sorted by score from highest to lowest; for scores 5, 12 and 7 the order
   * is 12, 7, 5, and countries with equal scores have no fixed order between them.
   */
  @Override
  public List<Country> getListCountry() {
    final String _sql = "Select * from Country order by score DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final List<Country> _result = new ArrayList<Country>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Country _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpCode;
        _tmpCode = _cursor.getString(_cursorIndexOfCode);
        final long _tmpScore;
        _tmpScore = _cursor.getLong(_cursorIndexOfScore);
        // Unlike VPNObject, Country is built through its constructor from name, code and score
        // rather than through setters.
        _item = new Country(_tmpName,_tmpCode,_tmpScore);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads only the first matching row and returns null when none exists or when code is null; if
   * several rows share a code, which one is returned is not fixed by the query.
   */
  @Override
  public Country getCountryByCode(final String code) {
    final String _sql = "Select * from Country where code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, code);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final Country _result;
      // moveToFirst returns false on an empty result, which is the only path that yields null.
      if (_cursor.moveToFirst()) {
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpCode;
        _tmpCode = _cursor.getString(_cursorIndexOfCode);
        final long _tmpScore;
        _tmpScore = _cursor.getLong(_cursorIndexOfScore);
        _result = new Country(_tmpName,_tmpCode,_tmpScore);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up the stored refresh time for one country, returning null when none has been saved, so
   * callers must treat null as never refreshed.
   */
  @Override
  public CountryTimeUpdate getTimeUpdateOfCountry(final String countryShort) {
    // SQLite matches the CountryShort name here to the countryShort column used by the insert
    // adapter, since it ignores case in column names.
    final String _sql = "Select * from CountryTimeUpdate where CountryShort = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (countryShort == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, countryShort);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCountryShort = CursorUtil.getColumnIndexOrThrow(_cursor, "countryShort");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdate");
      final CountryTimeUpdate _result;
      if (_cursor.moveToFirst()) {
        _result = new CountryTimeUpdate();
        final String _tmpCountryShort;
        _tmpCountryShort = _cursor.getString(_cursorIndexOfCountryShort);
        _result.setCountryShort(_tmpCountryShort);
        final long _tmpLastUpdate;
        _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        _result.setLastUpdate(_tmpLastUpdate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the single config row with key 1; returns null until updateFBConfig has saved a row with
   * that key.
   */
  @Override
  public FBConfig getFBConfig() {
    final String _sql = "Select * from FBConfig where `key` = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The key column is quoted in the SQL above but looked up here by its plain name.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdate");
      final int _cursorIndexOfLastUpdateCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateCountry");
      final FBConfig _result;
      if (_cursor.moveToFirst()) {
        _result = new FBConfig();
        final int _tmpKey;
        _tmpKey = _cursor.getInt(_cursorIndexOfKey);
        _result.setKey(_tmpKey);
        final long _tmpLastUpdate;
        _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        _result.setLastUpdate(_tmpLastUpdate);
        final long _tmpLastUpdateCountry;
        _tmpLastUpdateCountry = _cursor.getLong(_cursorIndexOfLastUpdateCountry);
        _result.setLastUpdateCountry(_tmpLastUpdateCountry);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every stored package with no ordering, or an empty list when removeAllDisallow has
   * cleared the table.
   */
  @Override
  public List<AppPackage> getListAppDisallow() {
    final String _sql = "SELECT * from AppPackage";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
      final int _cursorIndexOfAppIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "appIcon");
      final List<AppPackage> _result = new ArrayList<AppPackage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AppPackage _item;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpAppName;
        _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        final int _tmpAppIcon;
        _tmpAppIcon = _cursor.getInt(_cursorIndexOfAppIcon);
        // Each package is built through its constructor from name, label and icon values read from
        // the current row.
        _item = new AppPackage(_tmpPackageName,_tmpAppName,_tmpAppIcon);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
