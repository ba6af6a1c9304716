/*
 * Fills a tweet's media area from the media entity list held by the TweetSetupRunnable passed in.
 * When the object is called as a function, it picks a layout by entity count (one to four). It
 * then shows the matching boxes and image views, loads each entity's mediaUrl with Glide, and
 * wires taps to Utils.showImage or Utils.playVideo. A single animated GIF plays inline in a
 * looping TextureVideoView when Utils.getVideoTypes yields a source. Afterwards a duration badge
 * is filled for a leading video or hidden for a leading photo. Every view is looked up by id on
 * observer.activity, so the tweet layout must already be inflated there.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dd.crop.TextureVideoView

import pridaza.fluce.R
import pridaza.fluce.items.entities.PridaZaEntity.MediaType
import pridaza.fluce.utilities.Utils

/**
 * Implements () -> Unit so an instance can be passed wherever a plain function is expected and run
 * as tweetMediaSetup(). All state comes from the observer: its activity is used for view lookup
 * and as the Glide context, and its fluceTweet supplies the media list.
 */
class TweetMediaSetup internal constructor(private val observer: TweetSetupRunnable) : () -> Unit {
    
//set up for tweet media. based on the size of the media set attached to the tweet, we assign its box in the custom media holder.

    override fun invoke() {
        // Skips all layout work once the hosting activity is destroyed, because Glide refuses to
        // start loads for a destroyed activity. The !! also means a null inner activity throws
        // here rather than being skipped.
        if (!observer.activity.activity!!.isDestroyed) {
            // Counts other than 1 to 4, including 0, match no branch, so no view is touched. Views
            // a branch does not name keep whatever visibility they already had; for example, with
            // 2 entities, tweet_media_3 and tweet_media_4 are never set.
            when (observer.fluceTweet.mediaEntities.size) {
                // Four entities: both boxes are shown, and entity indexes 0 to 3 go to views 1 to
                // 4 in order.
                4 -> {
                    // The outer holder is made visible in every branch; without it the inner boxes
                    // would stay hidden even when set VISIBLE.
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_holder).visibility = View.VISIBLE
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_box_1).visibility = View.VISIBLE
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_box_2).visibility = View.VISIBLE

                    observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).visibility = View.VISIBLE
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_2).visibility = View.VISIBLE
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_3).visibility = View.VISIBLE
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_4).visibility = View.VISIBLE

                    // Each load shows the image_placeholder colour until the bitmap arrives.
                    // RESULT disk caching stores the decoded, resized result rather than the
                    // source, so a later load for the same view size can skip decoding.
                    Glide.with(observer.activity.activity!!)
                            .load(observer.fluceTweet.mediaEntities[0].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image))
                    Glide.with(observer.activity.activity!!)
                            .load(observer.fluceTweet.mediaEntities[1].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_2))
                    Glide.with(observer.activity.activity!!)
                            .load(observer.fluceTweet.mediaEntities[2].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_3))
                    Glide.with(observer.activity.activity!!)
                            .load(observer.fluceTweet.mediaEntities[3].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_4))

                    // Each tap passes the whole tweet rather than the tapped index, so all four
                    // views make the same Utils.showImage call and the image it opens first is
                    // decided there.
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_2).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_3).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_4).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })
                }
                // Three entities: the same two boxes are shown, but only views 1 to 3 are made
                // visible and loaded, with index order matching view order.
                3 -> {
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_holder).visibility = View.VISIBLE
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_box_1).visibility = View.VISIBLE
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_box_2).visibility = View.VISIBLE

                    observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).visibility = View.VISIBLE
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_2).visibility = View.VISIBLE
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_3).visibility = View.VISIBLE

                    Glide.with(observer.activity.activity!!)
                            .load(observer.fluceTweet.mediaEntities[0].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image))
                    Glide.with(observer.activity.activity!!)
                            .load(observer.fluceTweet.mediaEntities[1].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_2))
                    Glide.with(observer.activity.activity!!)
                            .load(observer.fluceTweet.mediaEntities[2].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_3))

                    observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)

                        }
                    })
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_2).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_3).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })
                }
                // Two entities: both boxes are shown, and only views 1 and 2 are made visible,
                // loaded from indexes 0 and 1 and given taps.
                2 -> {
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_holder).visibility = View.VISIBLE
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_box_1).visibility = View.VISIBLE
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_box_2).visibility = View.VISIBLE

                    observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).visibility = View.VISIBLE
                    observer.activity.findViewById<ImageView>(R.id.tweet_media_2).visibility = View.VISIBLE

                    Glide.with(observer.activity?.activity!!)
                            .load(observer.fluceTweet.mediaEntities[0].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image))
                    Glide.with(observer.activity?.activity!!)
                            .load(observer.fluceTweet.mediaEntities[1].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_2))

                    observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })

                    observer.activity.findViewById<ImageView>(R.id.tweet_media_2).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                        }
                    })
                }
                // One entity: only the first box is shown, and the first slot holds either the
                // inline video view or the image view. Each path sets one of them VISIBLE and the
                // other GONE, so exactly one receives taps.
                1 -> {
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_holder).visibility = View.VISIBLE
                    observer.activity.findViewById<LinearLayout>(R.id.tweet_media_box_1).visibility = View.VISIBLE

                    if (observer.fluceTweet.mediaEntities[0].type == MediaType.ANIMATED_GIF) {
                        // The pair from Utils.getVideoTypes is used as follows: first is the
                        // playable source and may be null, and second is passed through to
                        // Utils.playVideo unchanged.
                        val videoTypes = Utils.getVideoTypes(observer.fluceTweet.mediaEntities[0])
                        observer.activity.findViewById<LinearLayout>(R.id.tweet_media_duration_layout).visibility = View.VISIBLE
                        // The badge is labelled GIF here. The block after the when changes the
                        // badge only for VIDEO or PHOTO, so this label stays for an animated GIF.
                        observer.activity.findViewById<TextView>(R.id.tweet_media_duration).text = "GIF"

                        // With a source, the GIF plays inline, centre-cropped and looping, and
                        // starts at once. Tapping hands the same source and second value to
                        // Utils.playVideo for full playback.
                        if (videoTypes.first != null) {
                            observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).visibility = View.VISIBLE
                            observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).visibility = View.GONE

                            observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).setScaleType(TextureVideoView.ScaleType.CENTER_CROP)
                            observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).setDataSource(videoTypes.first!!)
                            observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).setLooping(true)
                            observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).play()
                            observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    Utils.playVideo(observer.activity.activity!!, videoTypes.first!!, videoTypes.second)
                                }
                            })
                        } else if (videoTypes.first == null) {
                            // Without a source, the GIF falls back to its still mediaUrl in the
                            // image view, which behaves like a photo when tapped.
                            observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).visibility = View.VISIBLE
                            observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).visibility = View.GONE

                            Glide.with(observer.activity?.activity!!)
                                    .load(observer.fluceTweet.mediaEntities[0].mediaUrl)
                                    .placeholder(R.color.image_placeholder)
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image))
                            observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                                }
                            })

                        }
                    } else {
                        // Photos and videos alike are shown here as a still from mediaUrl. The
                        // video view is hidden so that taps land on the image view.
                        Glide.with(observer.activity?.activity!!)
                                .load(observer.fluceTweet.mediaEntities[0].mediaUrl)
                                .placeholder(R.color.image_placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image))
                        observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).visibility = View.VISIBLE
                        observer.activity.findViewById<TextureVideoView>(R.id.tweet_media_1_video).visibility = View.GONE

                        // The type is checked again at tap time. A VIDEO opens Utils.playVideo
                        // only when getVideoTypes gives a source, and a tap does nothing
                        // otherwise. Every other type opens Utils.showImage with the whole tweet.
                        observer.activity.findViewById<ImageView>(R.id.tweet_media_1_image).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                if (observer.fluceTweet.mediaEntities[0].type == MediaType.VIDEO) {
                                    val videoTypes = Utils.getVideoTypes(observer.fluceTweet.mediaEntities[0])

                                    if (videoTypes.first != null)
                                        Utils.playVideo(observer.activity.activity!!, videoTypes.first!!, videoTypes.second)
                                } else
                                    Utils.showImage(observer.activity.activity!!, observer.fluceTweet)
                            }
                        })
                    }
                }
            }
        }

        // Only the first entity's type decides the badge, and the size > 0 check guards the [0]
        // read, because a tweet with no media also reaches this point.
        if (observer.fluceTweet.mediaEntities.size > 0 && observer.fluceTweet.mediaEntities[0].type == MediaType.VIDEO) {
            observer.activity.findViewById<LinearLayout>(R.id.tweet_media_duration_layout).visibility = View.VISIBLE
            // Shows the minutes within the hour and the seconds, both zero-padded. For example,
            // 125000 ms gives 125 s, then 125 % 3600 / 60 = 2 and 125 % 60 = 5, shown as "02:05".
            // Hours are dropped, so 3725000 ms also shows "02:05".
            observer.activity.findViewById<TextView>(R.id.tweet_media_duration).text = String.format("%02d:%02d",
                    observer.fluceTweet.mediaEntities[0].videoDurationMills / 1000 % 3600 / 60,
                    observer.fluceTweet.mediaEntities[0].videoDurationMills / 1000 % 60)
        } else if (observer.fluceTweet.mediaEntities.size > 0 && observer.fluceTweet.mediaEntities[0].type == MediaType.PHOTO) {
            // A leading photo hides the badge; other types such as ANIMATED_GIF leave it as set
            // earlier.
            observer.activity.findViewById<LinearLayout>(R.id.tweet_media_duration_layout).visibility = View.GONE
        }
    }
}
