/*
 * Holds ad settings parsed with Gson, with three ids read from keys ending in 2; isLoadFAN is true
 * only when adsType is exactly "fan".
 */
package ae.alrolin.fast.nowvpn.model

import com.google.gson.annotations.SerializedName

data class AdsConfig(
 @SerializedName("adsId2")
 var adsId : String ,

 @SerializedName("bannerId2")
 var bannerId : String ,

 @SerializedName("fullId2")
 var fullId : String ,

 var fanBannerId : String,

 var fanFullId : String,

 var adsType : String,

 var isTestFacebook : Boolean = false,

 var isShowSplashAds : Boolean = false,

 var isUsingVPNBook : Boolean = true

){



    fun isLoadFAN() = adsType == "fan"
}
