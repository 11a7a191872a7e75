/*
 * Holds app-wide string constants: ad app and unit identifiers, several of them produced by
 * decryptMsg, plus a key name and the event-name keys grouped in the nested Key interface.
 */
package ae.alrolin.fast.nowvpn.helper

import vn.talritix.football.manager.encrypt.decryptMsg

interface Config {
    companion object {

        /**
         * These are computed once, when the companion object is first initialized. If decryptMsg
         * throws, that initialization fails and no Config companion value can be read.
         */
        val ADS_APP_ID = decryptMsg("F252552BBAD5C765B2002EED1BC5D2DE933EA7AB0E10E2696AEC151343341FB08F6C44474146BC3BE2086767CE816682")
        val ADS_BANNER_ID = decryptMsg("F252552BBAD5C765B2002EED1BC5D2DEAD0023367A599B69B6930EC5DA811BD0E808039CB308120CBCBB9D7096A8BBED")
        val ADS_INTER_ID = decryptMsg("F252552BBAD5C765B2002EED1BC5D2DE469D13D46427D1487220919D6B65BA9B919DB326DF7D17C6A5F8AFAB5D70BDF4")

        val STARTAPP_ID = "YOUR_STARTAPP_APP_ID"

        val interId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
        val bannerId = "YOUR_ADMOB_BANNER_UNIT_ID"
        val nativeId = "YOUR_ADMOB_NATIVE_UNIT_ID"

        val ADS_FB_FULL_ID = decryptMsg("D87BB4D4839D50C8B97EC085327B649D0894B1862C8789960D424B706CBD6A00DE6D51D7C2B71C2876499A796B792234")
        val ADS_FB_BANNER_ID = decryptMsg("D87BB4D4839D50C8B97EC085327B649D170C5CFD729C48A42BE6603F0BF8AF7052E9071FE6365C995023B54A80F95C8F")

        val NUMBER_FINISH_APP = "numberFinishApp"
    }

    interface Key {
        companion object {
            /**
             * Unlike the companion values above, these are const, so they are inlined at compile
             * time and can be used in annotations and when branches.
             */
            const val ADMOB_ADS = "Admob"
            const val ADMOB_FULL = "AdmobFULL"
            const val FAN_FULL_LOAD = "FANFull"
            const val FBADS_CLICK = "FbAdsClicked"
        }
    }
}
