/*
 * Fills a timeline row's media area from a tweet's media entities and picks a layout by how many
 * entities there are, from one to four. A single entity can play as an inline looping GIF, show a
 * still that opens a player, or show a photo. Two to four entities are loaded as images, and a tap
 * on any of them opens the tweet's image viewer. Photo rows also register a preview whose like and
 * retweet actions press the row's own buttons. After the layout step, a duration label is set for
 * a video or hidden for a photo. The work runs through invoke or through a direct loadMedia call,
 * such as the one made by the media block click handler.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dd.crop.TextureVideoView

import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.views.TweetTimelineAdapter

/**
 * Binds one tweet to one row holder; showVideos decides whether a single GIF plays inline or stays
 * a still image. Because it implements a no-argument function type, it can be passed wherever such
 * a callback is expected.
 */
internal class BindTweetLoadMedia(private val activity: Activity,
                                  private val tweet: FluceTweet,
                                  private val holder: TweetTimelineAdapter.TweetViewHolder,
                                  private val showVideos : Boolean) : () -> Unit {

    /**
     * Does the same work as loadMedia, so calling the object as a function and calling loadMedia
     * are interchangeable.
     */
    override fun invoke() {
        loadMedia()
    }

    fun loadMedia() {

        // Skips all view and Glide work once the activity is destroyed, since Glide will not start
        // a load for a destroyed activity; the duration label step below runs either way.
        if (!activity.isDestroyed) {

            // Only counts from one to four are handled; zero or more than four entities change no
            // media views here.
            when (tweet.mediaEntities.size) {

                1 -> {
                    holder.tweetMediaHolder.visibility = View.VISIBLE
                    holder.tweetMediaBox1.visibility = View.VISIBLE
                    // An animated GIF gets a fixed GIF label in the duration slot; the first value
                    // from Utils.getVideoTypes is the playable source, and the second is passed
                    // along to playVideo.
                    if (tweet.mediaEntities[0].type == PridaZaEntity.MediaType.ANIMATED_GIF) {
                        val videoTypes = Utils.getVideoTypes(tweet.mediaEntities[0])
                        holder.tweetMediaDurationLayout.visibility = View.VISIBLE
                        holder.tweetMediaDuration.text = "GIF"
                        // Plays inline only when the caller allows videos and a source exists: the
                        // texture view is center-cropped, looped and started, and the still image
                        // is hidden so only the video shows.
                        if(showVideos && videoTypes.first != null){
                            holder.tweetMediaItem1VideoFrame.visibility = View.VISIBLE
                            holder.tweetMediaItem1Video.visibility = View.VISIBLE
                            holder.tweetMediaItem1Image.visibility = View.GONE
                            holder.tweetMediaItem1Video.setScaleType(TextureVideoView.ScaleType.CENTER_CROP)
                            holder.tweetMediaItem1Video.setDataSource(videoTypes.first!!)
                            holder.tweetMediaItem1Video.setLooping(true)
                            holder.tweetMediaItem1Video.play()
                            holder.tweetMediaItem1Video.setOnClickListener {
                                Utils.playVideo(activity, videoTypes.first!!, videoTypes.second)
                            }
                        } else if(videoTypes.first != null) {
                            holder.tweetMediaItem1Image.visibility = View.VISIBLE
                            holder.tweetMediaItem1Video.visibility = View.GONE
                            Glide
                                    .with(activity)
                                    .load(tweet.mediaEntities[0].mediaUrl)
                                    .placeholder(R.color.image_placeholder)
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .into(holder.tweetMediaItem1Image)
                            holder.tweetMediaItem1Image.setOnClickListener {
                                Utils.playVideo(activity, videoTypes.first!!, videoTypes.second)
                            }
                        } else {
                            holder.tweetMediaHolder.visibility = View.GONE
                        }
                    } else {
                        // Photos and videos both show mediaUrl as a still; the RESULT strategy
                        // keeps the transformed image on disk rather than the source.
                        Glide
                                .with(activity)
                                .load(tweet.mediaEntities[0].mediaUrl)
                                .placeholder(R.color.image_placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(holder.tweetMediaItem1Image)

                        holder.tweetMediaItem1Image.visibility = View.VISIBLE
                        // Hides the inline player so that one started by an earlier bind of this
                        // holder does not show over the still.
                        holder.tweetMediaItem1Video.visibility = View.GONE

                        holder.tweetMediaItem1Image.setOnClickListener {
                            println("hi na")
                            // The type is checked at tap time: a video opens the player only when
                            // a source is found, so a tap on a video without one does nothing, and
                            // every other type opens the tweet's image viewer.
                            if(tweet.mediaEntities[0].type == PridaZaEntity.MediaType.VIDEO) {
                                val videoTypes = Utils.getVideoTypes(tweet.mediaEntities[0])
                                println(videoTypes.first)
                                if (videoTypes.first != null)
                                    Utils.playVideo(activity, videoTypes.first!!, videoTypes.second)
                            } else {
                                Utils.showImage(activity, tweet)
                            }
                        }
                    }
                    // Only a photo registers the preview; the callback ignores its second
                    // argument, and like or retweet actions replay the row's own button clicks so
                    // the existing handlers do the work.
                    if (tweet.mediaEntities[0].type == PridaZaEntity.MediaType.PHOTO) {
                        Utils.showImagePreviewDialog(activity, tweet, { action, _ ->
                            if (action == "like") holder.like.performClick()
                            if (action == "retweet") holder.retweet.performClick()
                        }, holder.tweetMediaItem1Image)
                    }
                }

                // Two to four entities are always treated as images: entity i goes into tile i+1,
                // in order.
                2 -> {
                    holder.tweetMediaHolder.visibility = View.VISIBLE
                    holder.tweetMediaBox1.visibility = View.VISIBLE
                    holder.tweetMediaBox2.visibility = View.VISIBLE
                    holder.tweetMediaItem1Image.visibility = View.VISIBLE
                    holder.tweetMediaItem2.visibility = View.VISIBLE

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[0].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem1Image)

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[1].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem2)

                    // Every tile opens the same viewer with the whole tweet, not with the index of
                    // the tapped tile.
                    holder.tweetMediaItem1Image.setOnClickListener({ Utils.showImage(activity, tweet) })
                    holder.tweetMediaItem2.setOnClickListener({ Utils.showImage(activity, tweet) })

                    // Unlike the single-entity case, the preview is registered without checking
                    // the type, and it is passed every tile in entity order.
                    Utils.showImagePreviewDialog(activity, tweet, { action, _ ->
                        if (action == "like") holder.like.performClick()
                        if (action == "retweet") holder.retweet.performClick()
                    }, holder.tweetMediaItem1Image, holder.tweetMediaItem2)
                }

                // Same as the two-entity case, with the third entity added to the third tile.
                3 -> {
                    holder.tweetMediaHolder.visibility = View.VISIBLE
                    holder.tweetMediaBox1.visibility = View.VISIBLE
                    holder.tweetMediaBox2.visibility = View.VISIBLE
                    holder.tweetMediaItem1Image.visibility = View.VISIBLE
                    holder.tweetMediaItem2.visibility = View.VISIBLE
                    holder.tweetMediaItem3.visibility = View.VISIBLE

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[0].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem1Image)

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[1].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem2)

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[2].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem3)

                    holder.tweetMediaItem1Image.setOnClickListener({ Utils.showImage(activity, tweet) })
                    holder.tweetMediaItem2.setOnClickListener({ Utils.showImage(activity, tweet) })
                    holder.tweetMediaItem3.setOnClickListener({ Utils.showImage(activity, tweet) })

                    Utils.showImagePreviewDialog(activity, tweet, { action, _ ->
                        if (action == "like") holder.like.performClick()
                        if (action == "retweet") holder.retweet.performClick()
                    }, holder.tweetMediaItem1Image, holder.tweetMediaItem2, holder.tweetMediaItem3)
                }

                // Same pattern again, extended to four tiles.
                4 -> {
                    holder.tweetMediaHolder.visibility = View.VISIBLE
                    holder.tweetMediaBox1.visibility = View.VISIBLE
                    holder.tweetMediaBox2.visibility = View.VISIBLE
                    holder.tweetMediaItem1Image.visibility = View.VISIBLE
                    holder.tweetMediaItem2.visibility = View.VISIBLE
                    holder.tweetMediaItem3.visibility = View.VISIBLE
                    holder.tweetMediaItem4.visibility = View.VISIBLE

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[0].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem1Image)

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[1].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem2)

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[2].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem3)

                    Glide
                            .with(activity)
                            .load(tweet.mediaEntities[3].mediaUrl)
                            .placeholder(R.color.image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.tweetMediaItem4)

                    holder.tweetMediaItem1Image.setOnClickListener({ Utils.showImage(activity, tweet) })
                    holder.tweetMediaItem2.setOnClickListener({ Utils.showImage(activity, tweet) })
                    holder.tweetMediaItem3.setOnClickListener({ Utils.showImage(activity, tweet) })
                    holder.tweetMediaItem4.setOnClickListener({ Utils.showImage(activity, tweet) })


                    Utils.showImagePreviewDialog(activity, tweet, { action, _ ->
                        if (action == "like") holder.like.performClick()
                        if (action == "retweet") holder.retweet.performClick()
                    }, holder.tweetMediaItem1Image, holder.tweetMediaItem2, holder.tweetMediaItem3, holder.tweetMediaItem4)
                }

            }

        }

        // Depends only on the first entity: a video shows its length, a photo hides the label, and
        // a GIF keeps the GIF text set above.
        if (tweet.mediaEntities.size > 0 && tweet.mediaEntities[0].type == PridaZaEntity.MediaType.VIDEO) {
            // Minutes are taken within the hour, so hours drop out: 125000 ms is 125 s, which
            // gives 2 minutes and 5 seconds and shows as 02:05, while 3725000 ms also shows 02:05.
            holder.tweetMediaDurationLayout.visibility = View.VISIBLE
            // Video length shown as minutes:seconds
            holder.tweetMediaDuration.text = String.format("%02d:%02d",
                    tweet.mediaEntities[0].videoDurationMills / 1000 % 3600 / 60,
                    tweet.mediaEntities[0].videoDurationMills / 1000 % 60)
        } else if(tweet.mediaEntities.size > 0 && tweet.mediaEntities[0].type == PridaZaEntity.MediaType.PHOTO) {
            holder.tweetMediaDurationLayout.visibility = View.GONE
        }


    }
}
