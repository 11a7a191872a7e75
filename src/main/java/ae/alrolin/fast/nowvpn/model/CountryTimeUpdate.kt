/*
 * Mutable pair of a last-update Long and a short country string.
 */
package ae.alrolin.fast.nowvpn.model

class CountryTimeUpdate {

    var  lastUpdate: Long = 0

    var  countryShort: String = ""
}
