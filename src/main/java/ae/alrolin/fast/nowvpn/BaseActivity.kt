/*
 * Gives subclasses optional interstitial ads and an optional billing check that decides whether
 * the user is VIP. onCreate sets up both, depending on two open flags. When billing connects, a
 * coroutine loads the product into vipSku and looks for owned purchases. Any purchase found, or
 * newly bought, is consumed and sets isVipUser. Subclasses get results through the onListSkuResult
 * and vipUpdated hooks and ad events through adsListener, while isVipUser stops interstitials from
 * showing.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.helper.Config
import ae.alrolin.fast.nowvpn.helper.logAnalytics
import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.RequestConfiguration
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseActivity : AppCompatActivity() {

    @SuppressWarnings("WeakerAccess")
    internal var billingClient: BillingClient? = null

    /**
     * Set only in handlePurchase's consume callback, so it starts false for each new activity and
     * is rebuilt from billing.
     */
    protected var isVipUser = false

    /**
     * Holds the first product returned by querySkuDetails; upgradeVip does nothing while it is
     * null.
     */
    protected var vipSku: SkuDetails? = null
    protected open val needCheckVipUser = false

    protected open val isUseInterAds = false
    /**
     * Assigned only when isUseInterAds is true; the interstitial methods below throw
     * UninitializedPropertyAccessException if called otherwise.
     */
    private lateinit var interstitialAd: InterstitialAd
    protected var adsListener: ((AdsStatus) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isUseInterAds) {
            interstitialAd = InterstitialAd(this)
            interstitialAd.adUnitId = Config.interId
            interstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adsListener?.invoke(AdsStatus.LOADED)
                    logAnalytics("AdInter", listOf("AdStatus" to "onLoaded"))
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    adsListener?.invoke(AdsStatus.CLOSED)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    adsListener?.invoke(AdsStatus.CLICKED)
                    logAnalytics("AdInter", listOf("AdStatus" to "onAdClicked"))
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    adsListener?.invoke(AdsStatus.DISPLAYED)
                    logAnalytics("AdInter", listOf("AdStatus" to "onAdOpened"))
                }


                override fun onAdFailedToLoad(adError: LoadAdError?) {
                    super.onAdFailedToLoad(adError)
                    // Failures only go to analytics, and adsListener is not told; a null error is
                    // logged as code 0.
                    logAnalytics("AdInter", listOf("AdStatus" to "onAdFailedToLoad ${adError?.code?: 0}"))
                }

            }
        }
        if (needCheckVipUser) {
            // purchasesUpdateListener is a property set at construction, so it is already non-null
            // when onCreate runs.
            billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdateListener)
                .enablePendingPurchases()
                .build()
            billingClient?.let {
                it.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The two queries run one after the other in a single GlobalScope
                            // coroutine, which is not tied to the activity lifecycle.
                            GlobalScope.launch {
                                querySkuDetails()
                                queryListPurchase()
                            }
                        } else {
                            // vipUpdated is still called on setup failure or disconnect, so
                            // subclasses can go on with isVipUser false.
                            vipUpdated()
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        vipUpdated()
                    }

                })
            }
        }
    }

    /**
     * Receives the result of upgradeVip's flow. Only the first purchase is handled, and any non-OK
     * result, such as a cancellation, is ignored.
     */
    private val purchasesUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.firstOrNull()?.let {
                handlePurchase(it)
            }
        }
    }

    protected open fun onListSkuResult(skus: List<SkuDetails>?) {


    }

    protected open fun vipUpdated() {


    }
    /**
     * Asks for one in-app product. The callback switches to the main thread before setting vipSku
     * and calling onListSkuResult; a null result sets vipSku to null.
     */
    suspend fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("ae.alrolin.fast.windyvpn.vipuser")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        withContext(Dispatchers.IO) {
            billingClient?.querySkuDetailsAsync(params.build()) { _, result ->
                GlobalScope.launch(Dispatchers.Main) {
                    vipSku = result?.firstOrNull()
                    onListSkuResult(result)
                }
            }
        }
    }

    suspend fun queryListPurchase() {
        withContext(Dispatchers.IO) {
            // queryPurchases returns synchronously, which is why it runs on the IO dispatcher.
            // Only the first PURCHASED entry counts, so pending purchases are skipped.
            val purchase = billingClient
                ?.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList
                ?.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
            if (purchase != null) {
                // In this branch, vipUpdated comes later from handlePurchase's consume callback,
                // not from here.
                handlePurchase(purchase)
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    vipUpdated()
                }
            }
        }
    }

    /**
     * The purchase outcome does not come from this call's return; it arrives through
     * purchasesUpdateListener and then handlePurchase.
     */
    protected fun upgradeVip() {
        vipSku?.let { skuDetailsItem ->
            val queryCallBackListener = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsItem)
                .build()
            billingClient?.launchBillingFlow(this, queryCallBackListener)?.apply {
                val codePurchase = this.responseCode
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    internal fun handlePurchase(purchase: Purchase) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)

        billingClient?.consumeAsync(params.build()) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                isVipUser = true
            }
            vipUpdated()
        }
    }

    open fun adRequestBuild(): AdRequest {
        RequestConfiguration.Builder()
            .setTestDeviceIds(Arrays.asList("81888D44B3CEA001739D9AD26EC3BDC1"))
            .build()
        return AdRequest.Builder().build()
    }

    /**
     * Only logs to analytics and does not notify adsListener; subclasses attach it to their own
     * banner views.
     */
    protected val adsBannerListener = object : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            logAnalytics("AdBanner", listOf("AdStatus" to "onLoaded"))
        }

        override fun onAdClicked() {
            super.onAdClicked()
            logAnalytics("AdBanner", listOf("AdStatus" to "onAdClicked"))
        }

        override fun onAdFailedToLoad(adError: LoadAdError?) {
            super.onAdFailedToLoad(adError)
            logAnalytics("AdBanner", listOf("AdStatus" to "onAdFailedToLoad ${adError?.code?: 0}"))
        }
    }


    protected fun setupInterAds() {
        setupAdmobIntersAds()
    }

    private fun setupAdmobIntersAds() {

    }

    /**
     * Each call starts a new request, and its completion reaches adsListener as LOADED.
     */
    fun loadInterstitialAd() {
        interstitialAd.loadAd(adRequestBuild())
    }

    // Show interstitial when ad is loaded
    fun showInterstitialAd() {
        // VIP users never see interstitials, and an ad that has not loaded yet is skipped rather
        // than queued.
        if (isVipUser) {
            return
        }
        if (isInterstitialLoaded()) {
            interstitialAd.show()
        }
    }

    /**
     * Returns false for VIP users without loading anything. If the ad is not loaded and isReload
     * is true, it starts a load but still returns false, so a caller must check again later.
     */
    fun isInterstitialLoaded(isReload: Boolean = false) :Boolean {
        if (isVipUser) {
            return false
        }
        if(interstitialAd.isLoaded) {
            return true
        }
        if (isReload) {
            loadInterstitialAd()
        }
        return false
    }

    /**
     * Passed to adsListener from the interstitial callbacks in onCreate.
     */
    enum class AdsStatus {
        CLOSED, CLICKED, LOADED, FAILED, DISPLAYED
    }
}
