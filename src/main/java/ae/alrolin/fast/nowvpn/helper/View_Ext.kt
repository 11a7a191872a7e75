package ae.alrolin.fast.nowvpn.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Passes this as the parent for layout params but does not attach the view.
 */
fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)
