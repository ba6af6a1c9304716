// Stands in for the other web services the app calls (oEmbed, venue check-in, GIF search, dashboard and its portal, link-preview pages) and the service's image and video hosts.
package standin

import standin.StandIn.Companion.enc
import standin.StandIn.Companion.json
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Date
import javax.imageio.ImageIO

class Checkin(val shortId: String, val id: String, val firstName: String, val venue: String, val address: String, val city: String, val country: String) { val created = Date() }
class Page(val title: String, val description: String?, val image: String?)
class Gif(val id: String, val title: String, val tags: List<String>)

class Web(private val s: StandIn) {
    companion object {
        /** A small MP4 header blob served as video content. */
        val VIDEO = byteArrayOf(0, 0, 0, 0x18) + "ftypmp42".toByteArray() + byteArrayOf(0, 0, 0, 0) + "mp42isom".toByteArray() + byteArrayOf(0, 0, 0, 8) + "free".toByteArray()
        fun ext(mime: String) = when (mime) { "image/jpeg" -> "jpg"; "image/gif" -> "gif"; "image/webp" -> "webp"; "video/mp4" -> "mp4"; else -> "png" }
        /** A generated picture: a colour from [seed] with a diagonal band, in png, jpg or gif. */
        fun image(w: Int, h: Int, seed: Int, fmt: String): ByteArray {
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val c = Color.HSBtoRGB((seed and 0xffff) / 65535f * 7.3f % 1f, 0.55f, 0.85f)
            for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, if ((x + y) % 40 < 8) c.inv() or 0xff000000.toInt() else c)
            return ByteArrayOutputStream().also { ImageIO.write(img, if (fmt == "jpeg") "jpg" else fmt, it) }.toByteArray()
        }
    }
    private val checkins = HashMap<String, Checkin>(); private val pages = HashMap<String, Page>(); private val oembeds = HashMap<String, Pair<String, String?>>()
    /**
     * Giphy searches and ranks its whole library. This stub only searches this fixed list plus the
     * entries added through gif(). A GIF matches only when every query word is a substring of its
     * title or a prefix of one of its tags, and the results keep list order.
     */
    private val gifs = arrayListOf(Gif("gHappyDance", "Happy Dance", listOf("happy", "dance", "party")), Gif("gCatTyping", "Cat Typing", listOf("cat", "typing", "work")),
        Gif("gThumbsUp", "Thumbs Up", listOf("thumbs", "up", "ok", "yes")), Gif("gApplause", "Applause", listOf("applause", "clap", "bravo")))

    fun checkin(shortId: String, firstName: String, venue: String, address: String, city: String, country: String): String {
        synchronized(s) { checkins[shortId] = Checkin(shortId, "c" + s.nid(), firstName, venue, address, city, country) }; return "https://swarmapp.com/c/$shortId"
    }
    fun page(url: String, title: String, description: String? = null, image: String? = null) = synchronized(s) { pages[key(url)] = Page(title, description, image) }
    fun gif(title: String, vararg tags: String) = synchronized(s) { Gif("g" + s.nid(), title, tags.toList()).also { gifs += it } }
    fun oembed(url: String, title: String, author: String? = null) = synchronized(s) { oembeds[key(url)] = title to author }
    private fun key(url: String) = url.replace(Regex("^https?://(www\\.)?"), "").trimEnd('/')
    private fun html(s: String, code: Int = 200) = Resp(code, s.toByteArray(), "text/html;charset=utf-8")
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    private fun img(seed: String, fmt: String, w: Int = 200, h: Int = 200) = Resp(200, image(w, h, seed.hashCode(), fmt), "image/" + (if (fmt == "jpg") "jpeg" else fmt))
    internal fun sniff(m: Media, given: String?) {
        val b = m.bytes
        m.mime = given ?: when { b.size > 3 && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() -> "image/png"; b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
            b.size > 3 && String(b, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "image/gif"; b.size > 11 && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"; else -> "video/mp4" }
        m.type = when { m.mime == "image/gif" -> "animated_gif"; m.mime.startsWith("image/") -> "photo"; else -> "video" }
        runCatching { ImageIO.read(b.inputStream())!!.let { m.w = it.width; m.h = it.height } }
    }
    private fun dashUser(u: User, time: Long) = mapOf("userid" to "${u.id}", "name" to u.name, "screen_name" to u.screenName, "description" to u.description,
        "followers_count" to u.followers.size, "friends_count" to u.following.size, "protected" to u.protected,
        "profile_image_url" to "https://pbs.twimg.com/profile_images/${u.id}/${u.avatarV}_normal.png", "timestamp" to time)
    private fun media(id: Long?) = s.media[id] ?: throw Fail(404, 34, "Sorry, that page does not exist.")

    fun route(r: Req): Resp {
        val seg = r.path.split('/').filter { it.isNotEmpty() }
        // Unlike the real image host, which answers 404 for a path it does not serve, this stub
        // returns a generated PNG with status 200 for any unmatched pbs.twimg.com path. It does
        // the same for a profile_images path whose id matches no user.
        return when (r.host) {
            "pbs.twimg.com" -> when (seg.firstOrNull()) {
                "media" -> media(seg.getOrNull(1)?.substringBefore('.')?.substringBefore(':')?.toLongOrNull()).let { Resp(200, it.bytes, it.mime) }
                "ext_tw_video_thumb", "tweet_video_thumb" -> img("thumb" + seg.getOrNull(1), "png", 320, 180)
                "profile_images" -> s.byId(seg.getOrNull(1)?.toLongOrNull() ?: 0)?.let { u -> u.avatar?.let { Resp(200, it, "image/png") } ?: img("u${u.id}", "png", 96, 96) } ?: img(r.path, "png")
                "profile_banners" -> s.byId(seg.getOrNull(1)?.toLongOrNull() ?: 0)?.banner?.let { Resp(200, it, "image/png") } ?: throw Fail(404, 34, "Sorry, that page does not exist.")
                else -> img(r.path, "png")
            }
            "video.twimg.com" -> media(seg.lastOrNull()?.substringBefore('.')?.toLongOrNull()).let { m -> if (r.path.endsWith(".m3u8")) Resp(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=832000,RESOLUTION=640x360\n/ext_tw_video/${m.id}/pu/vid/640x360/${m.id}.mp4\n".toByteArray(), "application/x-mpegURL") else Resp(200, m.bytes, "video/mp4") }
            "ton.twitter.com" -> { val me = r.me(); val d = s.dmsOf(me).firstOrNull { it.id == seg.getOrNull(4)?.toLongOrNull() } ?: throw Fail(403, 93, "This application is not allowed to access or delete your direct messages.")
                d.media?.let { Resp(200, it.bytes, it.mime) } ?: throw Fail(404, 34, "Sorry, that page does not exist.") }
            "twitter.com", "mobile.twitter.com" -> if (seg.getOrNull(1) != "profile_image") page(r) else
                s.byName(seg[0])?.let { u -> u.avatar?.let { Resp(200, it, "image/png") } ?: img("u${u.id}", "png", 96, 96) } ?: throw Fail(404, 50, "User not found.")
            "youtube.com", "m.youtube.com" -> if (seg.firstOrNull() != "oembed") page(r) else {
                // The oEmbed standard requires html, width and height for type "video", and
                // YouTube's endpoint returns them. This stub leaves all three out. When no title
                // was registered through oembed(), it makes up the title and author from the video
                // id.
                val u = r["url"] ?: ""; val id = Regex("(?:v=|youtu\\.be/|embed/)([\\w-]{11})").find(u)?.groupValues?.get(1) ?: return Resp(404, "Not Found".toByteArray(), "text/plain")
                val (title, author) = oembeds[key(u)] ?: ("YouTube video $id" to "Channel ${id.take(4)}")
                json(mapOf("type" to "video", "version" to "1.0", "title" to title, "author_name" to author, "provider_name" to "YouTube",
                    "thumbnail_url" to "https://i.ytimg.com/vi/$id/hqdefault.jpg", "thumbnail_width" to 480, "thumbnail_height" to 360))
            }
            "embed.spotify.com", "open.spotify.com" -> if (seg.firstOrNull() != "oembed") page(r) else {
                val u = r["url"] ?: ""; val m = Regex("open\\.spotify\\.com/(track|album|artist|playlist|episode|show)/(\\w+)").find(u) ?: return Resp(404, "{\"error\":\"not found\"}".toByteArray())
                val (kind, id) = m.destructured
                json(mapOf("type" to "rich", "version" to "1.0", "provider_name" to "Spotify", "title" to (oembeds[key(u)]?.first ?: "Spotify ${kind.replaceFirstChar { it.uppercase() }} $id"),
                    "thumbnail_url" to "https://i.scdn.co/image/$id.jpg", "thumbnail_width" to 300, "thumbnail_height" to 300))
            }
            "api.foursquare.com" -> if (r.path != "/v2/checkins/resolve") json(mapOf("meta" to mapOf("code" to 404, "errorType" to "endpoint_error")), 404) else {
                if (r["oauth_token"] == null) return json(mapOf("meta" to mapOf("code" to 401, "errorType" to "invalid_auth", "errorDetail" to "Missing access credentials."), "response" to mapOf<String, Any>()), 401)
                val c = synchronized(s) { checkins[r["shortId"] ?: ""] } ?: return json(mapOf("meta" to mapOf("code" to 400, "errorType" to "param_error", "errorDetail" to "Value ${r["shortId"]} is invalid for shortId"), "response" to mapOf<String, Any>()), 400)
                json(mapOf("meta" to mapOf("code" to 200), "response" to mapOf("checkin" to mapOf("id" to c.id, "createdAt" to c.created.time / 1000, "type" to "checkin",
                    "venue" to mapOf("id" to "v" + c.venue.hashCode().toUInt(), "name" to c.venue, "location" to mapOf("address" to c.address, "city" to c.city, "country" to c.country)),
                    "user" to mapOf("id" to "" + c.firstName.hashCode().toUInt(), "firstName" to c.firstName, "photo" to mapOf("prefix" to "https://fastly.4sqi.net/img/user/", "suffix" to "/${c.firstName.hashCode().toUInt()}.jpg"))))))
            }
            "api.giphy.com" -> {
                if (r["api_key"] == null) return json(mapOf("data" to listOf<Any>(), "meta" to mapOf("status" to 401, "msg" to "No API key found in request.")), 401)
                val words = (r["q"] ?: "").lowercase().split(Regex("[\\s+]+")).filter { it.isNotEmpty() }
                val found = synchronized(s) { gifs.filter { g -> seg.lastOrNull() == "trending" || words.isNotEmpty() && words.all { w -> g.title.lowercase().contains(w) || g.tags.any { it.startsWith(w) } } } }
                val off = r.int("offset", 0); val page = found.drop(off).take(r.int("limit", 25))
                json(mapOf("data" to page.map { g -> val u = "https://media.giphy.com/media/${g.id}"
                    mapOf("type" to "gif", "id" to g.id, "slug" to g.title.lowercase().replace(' ', '-') + "-" + g.id, "title" to g.title, "bitly_gif_url" to "https://gph.is/${g.id}",
                        "url" to "https://giphy.com/gifs/${g.id}", "source" to "", "images" to mapOf("preview_gif" to mapOf("width" to "100", "height" to "75", "size" to "2000", "url" to "$u/giphy-preview.gif"),
                            "original" to mapOf("width" to "200", "height" to "150", "size" to "8000", "url" to "$u/giphy.gif"), "480w_still" to mapOf("width" to "480", "height" to "360", "url" to "$u/480w_s.jpg"))) },
                    "pagination" to mapOf("total_count" to found.size, "count" to page.size, "offset" to off), "meta" to mapOf("status" to 200, "msg" to "OK", "response_id" to "r" + s.nid())))
            }
            "portal.example" -> when (r.path) {
                "/login" -> synchronized(s) { (r.long("userid")?.let { s.byId(it) } ?: r["screen_name"]?.let { s.byName(it) } ?: s.lastSignIn?.let { s.byId(it) })?.let { u ->
                    val t = "dash-" + s.nid() + "-" + Integer.toHexString(RND.nextInt()); s.dashTokens[t] = u.id
                    Resp(302, ByteArray(0), "text/html", mapOf("Location" to "https://portal.example/app?result=success&userid=${u.id}&token=$t")) }
                    ?: Resp(302, ByteArray(0), "text/html", mapOf("Location" to "https://portal.example/app?result=error")) }
                else -> html("<html><head><title>Dashboard</title></head><body>${esc(r["result"] ?: "")}</body></html>")
            }
            "api.dashservice.example" -> synchronized(s) {
                val u = r.long("userid")?.let { s.byId(it) }
                if (u == null || s.dashTokens[r["token"] ?: ""] != u.id) return json(mapOf("result" to "error", "message" to "invalid token"), 401)
                val ev = s.followEvents.filter { it.target == u.id }.reversed()
                fun users(f: Boolean) = ev.filter { it.follow == f }.mapNotNull { e -> s.byId(e.source)?.let { dashUser(it, e.time) } }
                when (r.path) {
                    "/api/unfollowers/info" -> json(mapOf("result" to "success", "unfollower_data" to mapOf("followers" to u.followers.size, "unfollowers" to ev.count { !it.follow },
                        "recent_follower" to users(true).firstOrNull(), "recent_unfollower" to users(false).firstOrNull())))
                    "/api/unfollowers/history" -> when (val v = r["show"]) { "followers", "unfollowers" -> json(mapOf("result" to "success", v to users(v == "followers")))
                        else -> json(mapOf("result" to "error", "message" to "unknown show"), 400) }
                    else -> json(mapOf("result" to "error", "message" to "not found"), 404)
                }
            }
            else -> page(r)
        }
    }
    /** A stored page, else one derived from the address. */
    private fun pageOf(url: String): Page = synchronized(s) { pages[key(url)] } ?: key(url).let { k ->
        val host = k.substringBefore('/'); val words = k.substringAfter('/', "").split(Regex("[/\\-_.?=&]+")).filter { it.length > 1 && it !in setOf("html", "htm", "php") }
        Page(if (words.isEmpty()) host else words.joinToString(" ").replaceFirstChar { it.uppercase() } + " - " + host,
            "A page on $host" + (if (words.isEmpty()) "" else " about " + words.joinToString(" ")), "https://$host/preview/${enc(k).hashCode().toUInt()}.png") }
    /**
     * A real site may answer 404 or an error. Here, any address on a host not matched above gets
     * status 200: an address ending in an image extension gets a generated picture, ".mp4" gets
     * the fixed header blob, and anything else gets generated HTML with Open Graph tags.
     */
    private fun page(r: Req): Resp {
        val ext = r.path.substringAfterLast('.', "").lowercase()
        // A ".webp" address is served as PNG bytes labelled image/png, not as WebP.
        if (ext in setOf("png", "jpg", "jpeg", "gif", "webp")) return img(r.host + r.path, if (ext == "webp") "png" else ext)
        if (ext == "mp4") return Resp(200, VIDEO, "video/mp4")
        val q = r.ex.requestURI.rawQuery; val p = pageOf(r.host + r.path + (if (q != null) "?$q" else ""))
        return html("<html><head><title>${esc(p.title)}</title><meta name=\"description\" content=\"${esc(p.description ?: "")}\">" +
            "<meta property=\"og:title\" content=\"${esc(p.title)}\">" + (p.description?.let { "<meta property=\"og:description\" content=\"${esc(it)}\">" } ?: "") +
            (p.image?.let { "<meta property=\"og:image\" content=\"${esc(it)}\"><meta name=\"twitter:card\" content=\"summary_large_image\">" } ?: "") +
            "</head><body><h1>${esc(p.title)}</h1><p>${esc(p.description ?: "")}</p></body></html>")
    }
}
