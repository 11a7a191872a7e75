/*
 * Pairs an app's package name and display name with an Int icon.
 */
package ae.alrolin.fast.nowvpn.model

data class AppPackage(
    var packageName : String,
    var appName : String,
    var appIcon : Int
)
