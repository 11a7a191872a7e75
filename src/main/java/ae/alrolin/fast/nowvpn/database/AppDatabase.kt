/*
 * Declares the Room database with five entity tables at schema version 1. It exposes a single DAO
 * through which every table is read and written.
 */
package ae.alrolin.fast.nowvpn.database

import ae.alrolin.fast.nowvpn.database.dao.VPNDao
import ae.alrolin.fast.nowvpn.model.AppPackage
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [VPNObject::class, Country::class, AppPackage::class, CountryTimeUpdate::class, FBConfig::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the implementation, so one VPNDao serves the VPN, country, disallowed-app,
     * time-update and FBConfig tables alike.
     */
    abstract fun vpnDao(): VPNDao
}
