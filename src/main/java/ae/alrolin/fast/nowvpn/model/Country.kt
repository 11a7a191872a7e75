/*
 * Country name, code and score, defaulting to "Viet Nam", "VN" and zero.
 */
package ae.alrolin.fast.nowvpn.model

data class Country(
    var name : String = "Viet Nam",
    var code: String = "VN" ,
    var score: Long = 0

)
