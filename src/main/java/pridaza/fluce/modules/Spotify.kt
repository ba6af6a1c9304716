/*
 * Turns Spotify links into SpotifyLink records through Spotify's oEmbed endpoint and builds
 * attachment views from them. parseFromURL answers from cache when it can. Otherwise it queues the
 * caller in runningRequests and starts at most one request per URL, and broadcastCallback hands
 * the result, or null on failure, to every queued caller before clearing the entry. Only
 * successful lookups are cached, keyed by the original link rather than the oEmbed query.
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

/**
 * Fetches oEmbed data for Spotify links, caching the results and merging concurrent requests
 * for the same URL.
 */
object Spotify {

    /**
     * url holds the original Spotify link, not the oEmbed query URL.
     */
    class SpotifyLink(var url: String, var title: String? = null, var image: String? = null)

    // url, item
    var cache: HashMap<String, SpotifyLink> = HashMap()

    // url, listeners
    private var runningRequests: HashMap<String, ArrayList<(SpotifyLink?) -> Unit>> = HashMap()

    fun validateUrl(url: String) = url.contains("open.spotify.com")

    fun parseFromURL(_url: String, callback: (SpotifyLink?) -> Unit) {
        /**
         * Non-Spotify links get null immediately, before any cache or network work.
         */
        if (!validateUrl(_url)) {
            callback(null)
            return
        }

        /**
         * The original URL is encoded into the oEmbed query.
         */
        val url = "https://embed.spotify.com/oembed?url=${URLEncoder.encode(_url, "UTF-8")}"

        /**
         * Cache hits call back before parseFromURL returns, unlike network results, which arrive
         * later.
         */
        if (cache.containsKey(_url)) {
            callback(cache[_url]!!)
            return
        }

        /**
         * A URL already in flight only gains another listener, so concurrent callers share one
         * HTTP request and all receive the same result.
         */
        if (runningRequests.containsKey(_url)) {
            runningRequests[_url]!!.add(callback)
        } else {
            runningRequests[_url] = arrayListOf(callback)

            println(url)

            // The request starts off the calling thread; an exception thrown while starting it
            // still reaches broadcastCallback, so queued listeners get null.
            doAsync {
                try {
                    url.httpGet().responseJson { _, _, result ->
                        try {
                            // result.get() throws for a failed request, and any parsing error
                            // lands in the catch, which broadcasts null and leaves the cache
                            // untouched, so a later call retries.
                            val json = result.get().obj()
                            val image = json.get("thumbnail_url")?.toString()
                            val title = json.get("title")?.toString()

                            val spotifyLink = SpotifyLink(_url, title, image)

                            // The link is cached before broadcasting, so a listener that calls
                            // parseFromURL again for this link gets the cached value.
                            cache[_url] = spotifyLink
                            broadcastCallback(_url, spotifyLink)
                        } catch(e: Exception) {
                            broadcastCallback(_url, null)
                        }
                    }
                } catch(e: Exception) {
                    broadcastCallback(_url, null)
                }
            }
        }
    }

    /**
     * Invokes listeners in the order they registered, then drops the entry so the next uncached
     * call for this URL starts a fresh request.
     */
    private fun broadcastCallback(url: String, websiteData: SpotifyLink?) {
        if (runningRequests.containsKey(url)) {
            for (function in runningRequests[url]!!) {
                function(websiteData)
            }
        }

        runningRequests.remove(url)
    }

    fun createView(spotify: SpotifyLink, activity: Activity): View {
        val view = activity.layoutInflater.inflate(R.layout.tweet_attachment_spotify, null) as ViewGroup

        // load the thumbnail if there is one, otherwise hide the image
        if (!activity.isDestroyed && spotify.image != null) {
            Glide
                    .with(activity)
                    .load(spotify.image)
                    .placeholder(R.color.image_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(view.findViewById<ImageView>(R.id.tas_image))
        } else if (!activity.isDestroyed) {
            // Reached only for a live activity with no thumbnail; a destroyed activity skips both
            // the Glide load, which Glide refuses for destroyed activities, and this hiding.
            view.findViewById<ImageView>(R.id.tas_image).visibility = View.GONE
        }

        val title = view.findViewById<TextView>(R.id.tas_title)
        title.text = spotify.title

        view.findViewById<TextView>(R.id.tas_url).text = spotify.url

        view.setOnClickListener {
            Utils.openUrl(activity, spotify.url)
        }

        Fluce.designHandler.updateViewGroup(view)

        return view
    }

    fun createPreview(url: String, activity: Activity): View {
        val view = activity.layoutInflater.inflate(R.layout.tweet_attachment_spotify, null) as ViewGroup

        view.findViewById<ImageView>(R.id.tas_image).visibility = View.GONE

        val title = view.findViewById<TextView>(R.id.tas_title)
        title.text = getPreviewTitle(url)

        view.findViewById<TextView>(R.id.tas_url).visibility = View.GONE

        view.setOnClickListener {
            Utils.openUrl(activity, url)
        }

        Fluce.designHandler.updateViewGroup(view)

        return view
    }

    private fun getPreviewTitle(url: String): String {
        return url.replace("https://", "")
                .replace("http://", "")
                .replace("www.", "")
                .substringBefore("/")
    }

}
