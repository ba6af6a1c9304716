/*
 * Click handler that hands the media URL to Utils.playVideo with the flag set to true.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.view.View

import pridaza.fluce.utilities.Utils

class OwnVideoClickListener(private val activity: DirectMessageChatActivity,
                            private val mediaUrl: String) : View.OnClickListener {
  override fun onClick(view: View) {
    Utils.playVideo(activity.instance as Activity, mediaUrl, true)
  }
}
