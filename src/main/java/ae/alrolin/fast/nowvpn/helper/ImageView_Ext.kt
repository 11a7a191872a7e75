/*
 * Loads an image into an ImageView with Glide, turning the optional flags into one RequestOptions
 * applied to the request. Without a callback, Glide fills the view directly. With one, a custom
 * target sets the drawable and, when the result is a BitmapDrawable, hands its bitmap to the
 * callback.
 */
package ae.alrolin.fast.nowvpn.helper

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition

fun ImageView.load(
        resource: Any?,
        animate: Boolean = true,
        placeHolder: Any? = null,
        error: Any? = null,
        thumbnail: Float = 0f,
        fitCenter: Boolean = false,
        centerCrop: Boolean = false,
        isCirular: Boolean = false,
        diskCacheStrategy: DiskCacheStrategy? = null,
        callback: ((Bitmap) -> Unit)? = null
) {

    val requestBuilder = Glide.with(context).load(resource)
    val options = RequestOptions()

    if (!animate) options.dontAnimate()
    if (fitCenter) options.fitCenter()
    if (centerCrop) options.centerCrop()
    // A multiplier such as 0.1f first shows a copy at one tenth of the target size, and 0 means no
    // thumbnail is requested.
    if (thumbnail != 0f) requestBuilder.thumbnail(thumbnail)
    if (diskCacheStrategy != null) options.diskCacheStrategy(diskCacheStrategy)
    // Only a Drawable or an Int resource id is used as a placeholder. Any other type is ignored
    // without error, and the same rule holds for error below.
    placeHolder?.let {
        when (it) {
            is Drawable -> options.placeholder(it)
            is Int -> options.placeholder(it)
            else -> Unit
        }
    }

    error?.let {
        when (it) {
            is Drawable -> options.error(it)
            is Int -> options.error(it)
            else -> Unit
        }
    }

    if (isCirular) options.circleCrop().autoClone()
    requestBuilder.apply(options)

    // into(this) lets Glide pick a target from the view and the loaded resource type.
    if (callback == null) requestBuilder.into(this)

    else requestBuilder.into(object : ImageViewTarget<Drawable>(this) {
        override fun setResource(resource: Drawable?) {
            this@load.setImageDrawable(resource)
        }

        // super stores the drawable through setResource first. For a BitmapDrawable, the view is
        // then set again from its bitmap and the callback receives that same bitmap. Any other
        // drawable type never reaches the callback.
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            super.onResourceReady(resource, transition)

            (resource as? BitmapDrawable)?.bitmap?.let {
                this@load.setImageBitmap(it)
                callback(it)
            }
        }
    })
}
