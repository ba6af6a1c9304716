/*
 * Prepares a tweet's peek preview each time it opens. It tints the like and retweet icons to match
 * the tweet's state, shows the loading indicator, and starts loading the media at the peeked
 * position into the preview image. Icon colors come from the current design's action_icon_color
 * when present, and otherwise from a static resource color. The Glide load is tied to
 * PreviewImageListener, which hides the indicator once the image is ready, so the indicator's
 * visibility depends on that listener running after this method.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.items.FluceTweet

class PreviewPeekListener(
        val activity: Activity,
        val fluceTweet: FluceTweet,
        val peekAndPop: PeekAndPop
) : PeekAndPop.OnGeneralActionListener {
    override fun onPop(view: View?, position: Int) {

    }

    /**
     * The loading indicator is shown before the media checks. If either early return happens,
     * it is hidden again.
     */
    override fun onPeek(view: View?, position: Int) {
        // Check what icon to use
        val isStar = (Fluce.settings.settings["tweetStars"]!!.value as Boolean)

        // Colors
        val hasColors = Fluce.designHandler.currentDesign != null && Fluce.designHandler.currentDesign!!.designProperties.containsKey("action_icon_color")
        // This is read only when hasColors has confirmed that the design contains the key.
        val iconColor = if (hasColors) {
            Fluce.designHandler.currentDesign!!.designProperties["action_icon_color"]!!.color
        } else {
            activity.resources.getColor(R.color.staticColor)
        }

        // Create icon drawables
        var likeDrawable = ContextCompat.getDrawable(activity,if (isStar) {
            R.drawable.star
        } else {
            R.drawable.like_heart
        })!!.mutate()
        // This holds a resource id that is resolved to a color only for a favorited tweet. The
        // star icon uses the older like color.
        val likeColor = if (isStar) {
            R.color.like_old
        } else {
            R.color.like
        }
        var retweetDrawable = ContextCompat.getDrawable(activity, R.drawable.retweet)!!.mutate()

        // Execute color check
        if (!activity.isDestroyed && fluceTweet.isFavorited) {
            likeDrawable.setColorFilter(ContextCompat.getColor(activity, likeColor), PorterDuff.Mode.SRC_IN)
        } else {
            likeDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        }

        if (!activity.isDestroyed && fluceTweet.isRetweetedByMe) {
            retweetDrawable.setColorFilter(activity.resources.getColor(R.color.retweet), PorterDuff.Mode.SRC_IN)
        } else {
            retweetDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        }

        // Update drawables
        (peekAndPop.peekView.findViewById(R.id.dmip_like_icon) as CustomizableImageView).setImageDrawable(likeDrawable)
        (peekAndPop.peekView.findViewById(R.id.dmip_retweet_icon) as CustomizableImageView).setImageDrawable(retweetDrawable)

        // Show loading variant
        (peekAndPop.peekView.findViewById(R.id.dmip_loading) as LinearLayout).visibility = View.VISIBLE

        // Check if there is enough media
        if (fluceTweet.mediaEntities.size <= position || activity.isDestroyed) {
            (peekAndPop.peekView.findViewById(R.id.dmip_loading) as LinearLayout).visibility = View.GONE
            return
        }

        // Load image
        val image = peekAndPop.peekView.findViewById(R.id.dmip_image) as ImageView
        // The position doubles as the media index, so position 1 loads the second media entity.
        // The check above guarantees that it is in range.
        Glide.with(activity).load(fluceTweet.mediaEntities[position].mediaUrl).diskCacheStrategy(DiskCacheStrategy.RESULT).listener(PreviewImageListener(this)).into(image)
    }
}
