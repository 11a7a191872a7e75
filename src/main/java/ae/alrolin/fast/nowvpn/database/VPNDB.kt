/*
 * Builds one Room database over the application context, and every caller shares it through
 * getInstance. The first call builds the database and later calls return that same object.
 */
package ae.alrolin.fast.nowvpn.database

import androidx.room.Room
import de.blinkt.openvpn.core.ICSOpenVPNApplication

class VPNDB {

    companion object {

        private var instance: VPNDB? = null
        /**
         * Lazily creates one Room database per process.
         */
        @Synchronized
        fun getInstance(): AppDatabase {
            if (instance == null) {
                instance = VPNDB()
            }
            return instance!!.database
        }
    }

    private lateinit var database: AppDatabase

    /**
     * Queries may run on the main thread. A version change drops and recreates all tables instead
     * of migrating, so stored rows are lost.
     */
    init {
        database = Room.databaseBuilder(
            ICSOpenVPNApplication.instance,
            AppDatabase::class.java,
            "src.ui.java.ae.openvpn.fast.nowvpn.sqlite"
        )
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
    }

}
