/*
 * Works like OtherImageClickListener: opens the bitmap cached under the media URL through
 * Utils.showImage.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.view.View

import pridaza.fluce.utilities.Utils

class OwnImageClickListener(private val activity: DirectMessageChatActivity,
                            private val mediaUrl: String) : View.OnClickListener {
  override fun onClick(view: View) {
    // A click before the bitmap is cached throws, because of the !! on the lookup.
    Utils.showImage(
        activity.instance as Activity,
        System.currentTimeMillis().toString(),
        activity.bitmapCache[mediaUrl]!!,
        mediaUrl
    )
  }
}
