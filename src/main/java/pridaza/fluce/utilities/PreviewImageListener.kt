/*
 * Glide listener for the peek preview image. On success it posts HideLoadingRunnable to the UI
 * thread. Both callbacks return false, so Glide still sets the image itself; a failure leaves the
 * indicator untouched.
 */
package pridaza.fluce.utilities

import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class PreviewImageListener(
        val owner: PreviewPeekListener
) : RequestListener<String, GlideDrawable> {
    override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
        owner.activity.runOnUiThread(HideLoadingRunnable(this@PreviewImageListener))
        return false
    }

    override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
        return false
    }
}
