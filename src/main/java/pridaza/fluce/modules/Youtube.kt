/*
 * Turns YouTube links into attachment cards. parseFromURL checks the link, then answers from the
 * in-memory cache or fetches the title, thumbnail and author through a background oEmbed request.
 * Callers asking for the same URL while a fetch runs queue in runningRequests, and
 * broadcastCallback answers them all together. createView builds the full card from a
 * YoutubeVideo, and createPreview builds a simpler card from the bare URL.
 */
package pridaza.fluce.modules

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.utilities.Utils
import org.jetbrains.anko.doAsync
import java.net.URLEncoder

object Youtube {
    /**
     * Holds only successful fetches, keyed by the URL as passed in. Failures are never stored, so
     * a failed URL is fetched again on the next call.
     */
    var cache = HashMap<String, YoutubeVideo>()
    /**
     * Has one entry per URL with a fetch in flight, listing every callback to answer when it ends.
     */
    private val runningRequests = HashMap<String, ArrayList<(YoutubeVideo?) -> Unit>>()

    fun validateUrl(url: String): Boolean {
        return url.contains("youtube.com/watch") || url.contains("youtu.be")
    }

    fun parseFromURL(_url: String, callback: (YoutubeVideo?) -> Unit) {
        if (!Youtube.validateUrl(_url)) {
            callback(null)
            return
        }

        // oEmbed endpoint that returns the video metadata as JSON
        val requestUrl = "https://www.youtube.com/oembed?url=${URLEncoder.encode(_url, "UTF-8")}&format=json"

        // A cache hit calls back at once on the caller's thread, without a network request.
        if (cache.containsKey(_url)) {
            callback(cache[_url]!!)
            return
        }
        // Requests for a URL already being fetched just wait for its result
        if (runningRequests.containsKey(_url)) {
            runningRequests[_url]!!.add(callback)
        } else {
            runningRequests[_url] = arrayListOf(callback)
            // Only the first caller for a URL starts the fetch, and its callback heads the list.
            doAsync {
                try {
                    requestUrl.httpGet().responseJson { request, response, result ->
                        try {
                            // A network error from result.get() or a missing key from
                            // JSONObject.get lands in the catch below, so waiters get null.
                            val json = result.get().obj()
                            val image = json.get("thumbnail_url")?.toString()
                            val title = json.get("title")?.toString()
                            val author = json.get("author_name")?.toString()

                            val video = YoutubeVideo(_url, title, image, author)
                            cache[_url] = video
                            broadcastCallback(_url, video)
                        } catch (e: Exception) {
                            broadcastCallback(_url, null)
                        }
                    }
                } catch (e: Exception) {
                    // Covers errors thrown while starting the request, so this URL's queue is
                    // still emptied.
                    broadcastCallback(_url, null)
                }
            }
        }
    }

    // Hands the result to every callback waiting on this URL and clears them
    internal fun broadcastCallback(url: String, websiteData: YoutubeVideo?) {
        if (runningRequests.containsKey(url)) {
            for (function in runningRequests[url]!!) {
                function.invoke(websiteData)
            }
        }
        // Removing the entry lets a later call start a fresh fetch when nothing was cached.
        runningRequests.remove(url)
    }


    fun createView(youtubeVideo: YoutubeVideo, activity: Activity): View {
        val view = activity.layoutInflater.inflate(R.layout.tweet_attachment_youtube, null) as ViewGroup

        // The thumbnail is loaded only while the activity is alive, and a null image hides the
        // view instead.
        if (youtubeVideo.image != null && !activity.isDestroyed) {
            Glide.with(activity)
                .load(youtubeVideo.image)
                .placeholder(R.color.image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(view.findViewById<ImageView>(R.id.tay_image))
        } else if (!activity.isDestroyed) {
            view.findViewById<ImageView>(R.id.tay_image).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.tay_title).text = youtubeVideo.title
        if (youtubeVideo.author != null) {
            view.findViewById<TextView>(R.id.tay_author).text = youtubeVideo.author
        } else {
            view.findViewById<TextView>(R.id.tay_author).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.tay_url).text = youtubeVideo.url

        view.setOnClickListener {
            Utils.openUrl(activity, youtubeVideo.url)
        }

        Fluce.designHandler.updateViewGroup(view)

        return view
    }


    fun createPreview(url: String, activity: Activity): View {
        val view = activity.layoutInflater.inflate(R.layout.tweet_attachment_youtube, null) as ViewGroup

        // Only the URL is known here, so the host becomes the title and the full URL fills the
        // author line.
        view.findViewById<ImageView>(R.id.tay_image).visibility = View.GONE

        view.findViewById<TextView>(R.id.tay_title).text = getPreviewTitle(url)
        view.findViewById<TextView>(R.id.tay_author).text = url
        view.findViewById<TextView>(R.id.tay_url).visibility = View.GONE

        view.setOnClickListener {
            Utils.openUrl(activity, url)
        }

        Fluce.designHandler.updateViewGroup(view)

        return view
    }

    private fun getPreviewTitle(url: String): String {
        return url.replace("https://", "").replace("http://", "").replace("www.", "").substringBefore("/")
    }


    /**
     * Only url is required, and the other fields stay null when not supplied.
     */
    class YoutubeVideo (var url: String, var title: String? = null, var image: String? = null, var author: String? = null)
}
