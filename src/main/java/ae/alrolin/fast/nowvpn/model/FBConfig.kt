/*
 * Plain mutable holder of two Long values starting at zero and an Int key starting at 1.
 */
package ae.alrolin.fast.nowvpn.model

class FBConfig {
    var lastUpdate = 0L
    var lastUpdateCountry = 0L
    var key = 1;

}
