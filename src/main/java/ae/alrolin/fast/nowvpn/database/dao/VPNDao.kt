/*
 * Declares every query the app runs against its five tables. Server rows are bulk-inserted and
 * then read or deleted by country, by hostname or all at once, and country rows are replaced in
 * bulk and looked up by code. Excluded app packages are added and removed singly or in bulk, while
 * per-country timestamps and the FBConfig row are upserted. Every insert uses REPLACE, so a row
 * whose primary key already exists is deleted and rewritten instead of raising a conflict.
 */
package ae.alrolin.fast.nowvpn.database.dao

import ae.alrolin.fast.nowvpn.model.AppPackage
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VPNDao {
    /**
     * An empty list inserts nothing. If two entries share a primary key, the later one in the list
     * is the one left stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addVPN(vpn: List<VPNObject>)

    @Query("SELECT * FROM `src.ui.java.ae.openvpn.fast.nowvpn.vpn_book`")
    fun getVPNBook(): List<VPNObject>

    @Query("SELECT * FROM `src.ui.java.ae.openvpn.fast.nowvpn.vpn_book` WHERE countryShort = :countryShort")
    fun getVPNOfCountry(countryShort: String): List<VPNObject>

    /**
     * Removes server rows of every country at once, whereas deleteVPNOfCountry limits the delete
     * to a single countryShort value.
     */
    @Query("DELETE FROM `src.ui.java.ae.openvpn.fast.nowvpn.vpn_book`")
    fun deleteVPNBook()

    @Query("DELETE FROM `src.ui.java.ae.openvpn.fast.nowvpn.vpn_book` WHERE countryShort = :countryShort")
    fun deleteVPNOfCountry(countryShort: String)

    /**
     * Matches the hostname column exactly and removes every matching row, or no rows if none
     * match.
     */
    @Query("DELETE FROM `src.ui.java.ae.openvpn.fast.nowvpn.vpn_book` WHERE hostname = :hostName")
    fun deleteVPN(hostName: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addCountry(vpn: List<Country>)

    @Query("SELECT * FROM `src.ui.java.ae.openvpn.fast.nowvpn.country`")
    fun getListCountry(): List<Country>

    @Query("DELETE FROM `src.ui.java.ae.openvpn.fast.nowvpn.country`")
    fun deleteAllCountry()

    /**
     * Returns null for a code with no matching row.
     */
    @Query("SELECT * FROM `src.ui.java.ae.openvpn.fast.nowvpn.country` WHERE code = :code")
    fun getCountryByCode(code: String): Country?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAppDisallow(app: AppPackage)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertListAppDisallow(app: List<AppPackage>)

    /**
     * Deletes by the primary key of the given AppPackage, so its other fields need not match. A
     * package that is not stored changes nothing.
     */
    @Delete
    fun removeAppDisallow(app: AppPackage)

    @Query("DELETE FROM `src.ui.java.ae.openvpn.fast.nowvpn.app_disallow`")
    fun removeAllDisallow()

    @Query("SELECT * FROM `src.ui.java.ae.openvpn.fast.nowvpn.app_disallow`")
    fun getListAppDisallow(): List<AppPackage>


    /**
     * With REPLACE this acts as an upsert, so repeated calls with the same primary key keep one
     * row holding the latest values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateTimeUpdate(timeUpdate: CountryTimeUpdate)

    /**
     * Returns null for a country that was never stamped via updateTimeUpdate.
     */
    @Query("SELECT * FROM `src.ui.java.ae.openvpn.fast.nowvpn.time_update_vpn` WHERE country = :countryShort")
    fun getTimeUpdateOfCountry(countryShort: String): CountryTimeUpdate?

    /**
     * Only the first row is read; updateFBConfig with REPLACE keeps one row per primary key, so
     * writes meant to overwrite must reuse the same key. Returns null before the first write.
     */
    @Query("SELECT * FROM `src.ui.java.ae.openvpn.fast.nowvpn.fbconfig` LIMIT 1")
    fun getFBConfig(): FBConfig?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateFBConfig(config: FBConfig)
}
