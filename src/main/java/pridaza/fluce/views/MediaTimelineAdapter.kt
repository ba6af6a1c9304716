/*
 * Binds a list of tweets to RecyclerView cells, each showing up to four of the tweet's media
 * images through Glide and opening the tweet's images when any of them is tapped. The RecyclerView
 * calls onCreateViewHolder to inflate a cell and look up its five views once. It then calls
 * onBindViewHolder for each position it shows, which fills the reused cell from tweetList and
 * resets its visibilities. Binding the last position of a list of at least ten tweets also calls
 * onReachEnd, so the owner can load more tweets into tweetList.
 */
package pridaza.fluce.views

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.utilities.Utils

import java.util.ArrayList

/**
 * tweetList is read on every bind and count, so the caller can change or replace it. onReachEnd
 * receives the id of the last tweet in the list. The activity serves as Glide's lifecycle owner
 * and as the context passed to Utils.showImage.
 */
class MediaTimelineAdapter(
        val userid: String,
        val activity: Activity,
        var tweetList: ArrayList<FluceTweet>,
        private val onReachEnd: (fluceId: Long) -> Unit) : RecyclerView.Adapter<MediaTimelineAdapter.MediaViewHolder>() {

    /**
     * attachToRoot is false because the RecyclerView adds the cell itself; the parent is still
     * passed so the layout's root parameters apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_tweet_media, parent, false)
        return MediaViewHolder(view)
    }

    /**
     * Cells are reused, so each media-count branch resets the visibilities it uses and replaces
     * the click listeners left by the previous tweet shown in the cell.
     */
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        // Ask for more tweets, starting after the last one, once the end of the list is bound
        if (itemCount >= 10) {
            // Example: with 25 tweets, binding position 24 calls onReachEnd with tweetList[24].id,
            // while lists under ten tweets never trigger a request. The call repeats each time the
            // last cell is bound again.
            if (position >= itemCount - 1) {
                onReachEnd(tweetList[itemCount - 1].id)
            }
        }

        val tweet = tweetList[position]

        // Glide refuses to start a load for a destroyed activity. Binding while the activity is
        // gone leaves the cell as it was.
        if (!activity.isDestroyed) {

            if (tweet.mediaEntities.isNotEmpty()) {
                // Only counts one to four have a branch.
                when (tweet.mediaEntities.size) {
                    1 -> {
                        // One image: holder2 and the third slot are hidden, and only mediaItem1 is
                        // loaded.
                        holder.holder2.visibility = View.GONE
                        holder.mediaItem3.visibility = View.GONE

                        // The cast fails with ClassCastException if an entity is not a
                        // PridaZaEntity; every branch makes the same cast.
                        Glide.with(activity).load(tweet.mediaEntities[0].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem1)

                        // Each thumbnail passes the whole tweet, not its own index, so any tapped
                        // image makes the same Utils.showImage call. Setting the listener on each
                        // bind replaces the one that captured the cell's previous tweet.
                        holder.mediaItem1.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                    }

                    2 -> {
                        // Two images: holder2 is shown again, since a one-image tweet bound
                        // earlier to this cell may have hidden it. The third and fourth slots are
                        // hidden.
                        holder.holder2.visibility = View.VISIBLE
                        holder.mediaItem2.visibility = View.VISIBLE
                        holder.mediaItem3.visibility = View.GONE
                        holder.mediaItem4.visibility = View.GONE

                        // The placeholder color shows until the load finishes. RESULT caches the
                        // decoded, resized image on disk rather than the source.
                        Glide.with(activity).load(tweet.mediaEntities[0].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem1)
                        Glide.with(activity).load(tweet.mediaEntities[1].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem2)

                        holder.mediaItem1.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)

                            }
                        })
                        holder.mediaItem2.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)

                            }
                        })
                    }

                    3 -> {
                        // Three images: slots one to three load mediaEntities indices 0 to 2 in
                        // order, and the fourth slot is hidden.
                        holder.holder2.visibility = View.VISIBLE
                        holder.mediaItem2.visibility = View.VISIBLE
                        holder.mediaItem3.visibility = View.VISIBLE
                        holder.mediaItem4.visibility = View.GONE

                        Glide.with(activity).load(tweet.mediaEntities[0].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem1)
                        Glide.with(activity).load(tweet.mediaEntities[1].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem2)
                        Glide.with(activity).load(tweet.mediaEntities[2].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem3)

                        holder.mediaItem1.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                        holder.mediaItem2.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                        holder.mediaItem3.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                    }

                    4 -> {
                        // Four images: all slots are visible, and slot n shows mediaEntities[n -
                        // 1].
                        holder.holder2.visibility = View.VISIBLE
                        holder.mediaItem2.visibility = View.VISIBLE
                        holder.mediaItem3.visibility = View.VISIBLE
                        holder.mediaItem4.visibility = View.VISIBLE

                        Glide.with(activity).load(tweet.mediaEntities[0].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem1)
                        Glide.with(activity).load(tweet.mediaEntities[1].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem2)
                        Glide.with(activity).load(tweet.mediaEntities[2].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem3)
                        Glide.with(activity).load(tweet.mediaEntities[3].mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.mediaItem4)

                        holder.mediaItem1.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                        holder.mediaItem2.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                        holder.mediaItem3.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                        holder.mediaItem4.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Utils.showImage(activity, tweet)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Follows tweetList's current size, so a replaced or grown list is seen once the adapter is
     * notified.
     */
    override fun getItemCount(): Int {
        return tweetList.size
    }

    /**
     * Looks up the views once, when the holder is created. Each !! throws NullPointerException if
     * the inflated layout lacks that id, so a mismatched layout fails at inflation rather than at
     * bind.
     */
    class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var holder2: LinearLayout = (itemView.findViewById(R.id.vtm_holder_2) as LinearLayout?)!!
        var mediaItem1: ImageView = (itemView.findViewById(R.id.vtm_image_1) as ImageView?)!!
        var mediaItem2: ImageView = (itemView.findViewById(R.id.vtm_image_2) as ImageView?)!!
        var mediaItem3: ImageView = (itemView.findViewById(R.id.vtm_image_3) as ImageView?)!!
        var mediaItem4: ImageView = (itemView.findViewById(R.id.vtm_image_4) as ImageView?)!!
    }

}
