// Stands in for the microblogging service's REST, streaming, media-upload and OAuth endpoints and the other web services the app calls (oEmbed, venue check-in, GIF search, dashboard, link-preview pages, images), holding its state in memory.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.simple.JSONValue
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.*
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class User(val id: Long, var screenName: String, var name: String) {
    var description = ""; var location = ""; var url = ""; var protected = false; var verified = false
    val created = Date(); var avatar: ByteArray? = null; var avatarV = 1; var banner: ByteArray? = null; var bannerV = 0
    val following = LinkedHashSet<Long>(); val followers = LinkedHashSet<Long>()
    val blocks = LinkedHashSet<Long>(); val mutes = LinkedHashSet<Long>(); val likes = LinkedHashSet<Long>()
    override fun toString() = "@$screenName($id)"
}
class Media(val id: Long, var type: String, var bytes: ByteArray, var mime: String) { var w = 0; var h = 0 }
class Tweet(val id: Long, val user: User, val text: String, val replyTo: Tweet?, val retweetOf: Tweet?, val quoted: Tweet?, val media: List<Media>) {
    val created = Date(); val likedBy = LinkedHashSet<Long>(); val retweets = LinkedHashMap<Long, Long>() // retweeter -> retweet id
    var mentions: Set<Long> = emptySet(); var sensitive = false
    override fun toString() = "$id $user: $text"
}
class Dm(val id: Long, val from: Long, val to: Long, val text: String, val media: Media?) { val created = Date() }
class UList(val id: Long, val owner: User, var name: String, var description: String, var mode: String) {
    val members = LinkedHashSet<Long>(); val subscribers = LinkedHashSet<Long>(); val created = Date()
    val slug get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-")
}
class FollowEvent(val time: Long, val source: Long, val target: Long, val follow: Boolean)

class Fail(val code: Int, val tw: Int, msg: String) : Exception(msg)
class Resp(val code: Int, val body: ByteArray, val type: String = "application/json;charset=utf-8", val headers: Map<String, String> = emptyMap())
class Req(val ex: HttpExchange, val host: String, val path: String, val p: MutableMap<String, String>, val files: MutableMap<String, ByteArray>, val body: ByteArray, val auth: Map<String, String>, val me: User?) {
    operator fun get(k: String) = p[k]?.takeIf { it.isNotEmpty() }
    fun int(k: String, d: Int) = p[k]?.toIntOrNull() ?: d
    fun long(k: String) = p[k]?.toLongOrNull()
    fun me() = me ?: throw Fail(401, 89, "Invalid or expired token.")
}

class StandIn private constructor(private val http: HttpServer) {
    companion object {
        /** Starts the stand-in on 127.0.0.1 (an ephemeral port unless one is given), seeded with "ExampleAccount". */
        fun start(port: Int = 0): StandIn {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
            return StandIn(s).also { st -> s.createContext("/") { st.handle(it) }; s.start(); st.user("ExampleAccount", "Example Account") }
        }
        fun fmt(d: Date): String = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)
        fun json(o: Any?, code: Int = 200) = Resp(code, JSONValue.toJSONString(o).toByteArray())
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
    val port get() = http.address.port
    @Volatile private var stopped = false
    fun stop() { stopped = true; conns.forEach { it.q.offer("") }; http.stop(0) }

    // ---- state ----
    val users = LinkedHashMap<Long, User>(); val tweets = TreeMap<Long, Tweet>(); val dms = ArrayList<Dm>()
    val lists = LinkedHashMap<Long, UList>(); val media = HashMap<Long, Media>(); val followEvents = ArrayList<FollowEvent>()
    /** Screen name that the sign-in page approves a request token as (created if unknown); `?screen_name=` on authorize overrides it. */
    @Volatile var signInAs = "ExampleAccount"
    var lastSignIn: Long? = null
    private val reqTokens = HashMap<String, Array<String?>>() // token -> secret, callback, verifier, userId
    private val accTokens = HashMap<String, Pair<String, Long>>() // token -> secret, userId
    internal val dashTokens = HashMap<String, Long>()
    private var seq = 1_000_000L
    @Synchronized fun nid() = ++seq
    /** The other services' state: check-ins, pages, GIFs, oEmbed titles. */
    val web = Web(this)

    // ---- seeding & inspection API (same JVM) ----
    @Synchronized fun user(screenName: String, name: String = screenName, description: String = ""): User =
        byName(screenName) ?: User(nid(), screenName, name).also { it.description = description; users[it.id] = it }
    @Synchronized fun byName(n: String) = users.values.firstOrNull { it.screenName.equals(n.removePrefix("@"), true) }
    fun byId(id: Long) = users[id]
    /** An access token pair (token, secret) signed in as [u], as the OAuth flow would hand out. */
    @Synchronized fun token(u: User): Pair<String, String> {
        val t = "${u.id}-${rnd(24)}"; val s = rnd(40); accTokens[t] = s to u.id; lastSignIn = u.id; return t to s
    }
    @Synchronized fun userOfToken(t: String) = accTokens[t]?.let { users[it.second] }
    /**
     * Posting the same text twice is accepted here, whereas the service refuses a duplicate status
     * with code 187.
     */
    @Synchronized fun tweet(u: User, text: String, replyTo: Long? = null, media: List<Media> = emptyList(), quote: Long? = null, sensitive: Boolean = false): Tweet {
        if (text.isBlank() && media.isEmpty()) throw Fail(403, 170, "Missing required parameter: status.")
        // Length counts code points, whereas the service counts every link as 23 characters and
        // weights characters such as CJK double, so some texts pass here that the service refuses,
        // and the other way round.
        if (text.codePointCount(0, text.length) > 280) throw Fail(403, 186, "Tweet needs to be a bit shorter.")
        val r = replyTo?.let { tweets[it] ?: throw Fail(403, 385, "You attempted to reply to a Tweet that is deleted or not visible to you.") }
        val q = quote?.let { tweets[it] } ?: QUOTE.find(text)?.let { tweets[it.groupValues[1].toLong()] }
        val t = Tweet(nid(), u, text, r, null, q, media); t.sensitive = sensitive
        t.mentions = MENTION.findAll(text).mapNotNull { byName(it.groupValues[1])?.id }.toSet() + listOfNotNull(r?.user?.id) - u.id
        tweets[t.id] = t
        val to = u.followers + u.id + t.mentions
        push(to) { v -> if (u.id in v.blocks || (u.id in v.mutes && v.id !in t.mentions)) null else st(t, v) }
        conns.forEach { c -> if (c.user == null && c.matches(t)) c.q.offer(JSONValue.toJSONString(st(t, null))) }
        return t
    }
    /**
     * A protected author's tweet can be retweeted here, which the service refuses.
     */
    @Synchronized fun retweet(u: User, id: Long): Tweet {
        val o = tw(id).let { it.retweetOf ?: it }
        if (u.id in o.retweets) throw Fail(403, 327, "You have already retweeted this Tweet.")
        if (u.id in o.user.blocks) throw Fail(403, 136, "You have been blocked from the author of this tweet.")
        val t = Tweet(nid(), u, "RT @${o.user.screenName}: ${o.text}", null, o, null, o.media)
        o.retweets[u.id] = t.id; tweets[t.id] = t
        push(u.followers + u.id + o.user.id) { v -> if (u.id in v.mutes || u.id in v.blocks) null else st(t, v) }
        return t
    }
    @Synchronized fun unretweet(u: User, id: Long): Tweet {
        val o = tw(id).let { it.retweetOf ?: it }
        o.retweets.remove(u.id)?.let { delete(u, it) }
        return o
    }
    @Synchronized fun delete(u: User, id: Long): Tweet {
        val t = tw(id)
        if (t.user !== u) throw Fail(403, 183, "You may not delete another user's status.")
        tweets.remove(id); t.retweetOf?.retweets?.remove(u.id)
        t.retweets.values.toList().forEach { tweets.remove(it) }
        users.values.forEach { it.likes.remove(id) }
        push(u.followers + u.id) { mapOf("delete" to mapOf("status" to mapOf("id" to id, "user_id" to u.id))) }
        return t
    }
    @Synchronized fun like(u: User, id: Long): Tweet {
        val t = tw(id).let { it.retweetOf ?: it }
        if (u.id in t.likedBy) throw Fail(403, 139, "You have already favorited this status.")
        if (u.id in t.user.blocks) throw Fail(403, 136, "You have been blocked from the author of this tweet.")
        t.likedBy += u.id; u.likes += t.id
        push(setOf(u.id, t.user.id)) { v -> event("favorite", u, t.user, st(t, v), v) }
        return t
    }
    @Synchronized fun unlike(u: User, id: Long): Tweet {
        val t = tw(id).let { it.retweetOf ?: it }
        if (!t.likedBy.remove(u.id)) throw Fail(404, 144, "No status found with that ID.")
        u.likes.remove(t.id)
        push(setOf(u.id, t.user.id)) { v -> event("unfavorite", u, t.user, st(t, v), v) }
        return t
    }
    @Synchronized fun follow(a: User, b: User): User {
        if (a === b) throw Fail(403, 158, "You can't follow yourself.")
        if (a.id in b.blocks) throw Fail(403, 162, "You have been blocked from following this account at the request of the user.")
        // A protected account is followed at once here, whereas the service only sends that
        // account a follow request until it is accepted.
        if (a.following.add(b.id)) {
            b.followers += a.id; followEvents += FollowEvent(System.currentTimeMillis(), a.id, b.id, true)
            push(setOf(a.id, b.id)) { v -> event("follow", a, b, null, v) }
        }
        return b
    }
    @Synchronized fun unfollow(a: User, b: User, quiet: Boolean = false): User {
        if (a.following.remove(b.id)) {
            b.followers -= a.id; followEvents += FollowEvent(System.currentTimeMillis(), a.id, b.id, false)
            if (!quiet) push(setOf(a.id)) { v -> event("unfollow", a, b, null, v) }
        }
        return b
    }
    @Synchronized fun block(a: User, b: User, on: Boolean = true): User {
        if (on) { a.blocks += b.id; unfollow(a, b, true); unfollow(b, a, true) } else a.blocks -= b.id
        push(setOf(a.id)) { v -> event(if (on) "block" else "unblock", a, b, null, v) }
        return b
    }
    @Synchronized fun mute(a: User, b: User, on: Boolean = true): User {
        if (on) a.mutes += b.id else a.mutes -= b.id
        push(setOf(a.id)) { v -> event(if (on) "mute" else "unmute", a, b, null, v) }
        return b
    }
    @Synchronized fun dm(from: User, to: User, text: String, media: Media? = null): Dm {
        // Only a block stops a message here, whereas the service also refuses one to a user who
        // neither follows the sender nor accepts messages from everyone.
        if (from.id in to.blocks) throw Fail(403, 349, "You cannot send messages to this user.")
        if (text.isBlank() && media == null) throw Fail(400, 214, "event.message_create.message_data.text: missing.")
        return Dm(nid(), from.id, to.id, text, media).also { d -> dms += d; push(setOf(from.id, to.id)) { mapOf("direct_message" to dj(d)) } }
    }
    /** Stores media as if uploaded; with no bytes, a generated PNG (photo) or a small video blob. */
    @Synchronized fun media(bytes: ByteArray? = null, type: String = "photo"): Media {
        val b = bytes ?: if (type == "photo") Web.image(120, 90, seq.toInt(), "png") else Web.VIDEO
        return Media(nid(), type, b, "").also { web.sniff(it, null); media[it.id] = it }
    }
    @Synchronized fun list(owner: User, name: String, description: String = "", mode: String = "public") =
        UList(nid(), owner, name, description, mode).also { lists[it.id] = it }
    @Synchronized fun addMember(l: UList, u: User, on: Boolean = true) { if (on) l.members += u.id else l.members -= u.id }
    @Synchronized fun subscribe(l: UList, u: User, on: Boolean = true) { if (on) l.subscribers += u.id else l.subscribers -= u.id }
    @Synchronized fun home(u: User) = tweets.descendingMap().values.filter { visible(it, u) && (it.user === u || it.user.id in u.following) }
    @Synchronized fun mentions(u: User) = tweets.descendingMap().values.filter { u.id in it.mentions && it.retweetOf == null && visible(it, u) }
    @Synchronized fun dmsOf(u: User) = dms.filter { it.from == u.id || it.to == u.id }.reversed()
    @Synchronized fun relationship(a: User, b: User) = mapOf("following" to (b.id in a.following), "followed_by" to (a.id in b.following),
        "blocking" to (b.id in a.blocks), "blocked_by" to (a.id in b.blocks), "muting" to (b.id in a.mutes))

    /**
     * A protected author's tweets stay visible to every viewer here, whereas the service shows
     * them only to that author's followers.
     */
    private fun visible(t: Tweet, v: User) = t.user.id !in v.mutes && t.user.id !in v.blocks && v.id !in t.user.blocks &&
        (t.retweetOf == null || (t.retweetOf.user.id !in v.blocks && t.retweetOf.user.id !in v.mutes))
    private fun tw(id: Long) = tweets[id] ?: throw Fail(404, 144, "No status found with that ID.")
    private fun rnd(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[RND.nextInt(62)] }.joinToString("")

    // ---- JSON shapes (v1.1, as twitter4j 4.0.7 parses them) ----
    fun uj(u: User, me: User?): Map<String, Any?> = linkedMapOf("id" to u.id, "name" to u.name, "screen_name" to u.screenName,
        "location" to u.location, "description" to u.description, "url" to u.url.ifEmpty { null },
        "protected" to u.protected, "followers_count" to u.followers.size, "friends_count" to u.following.size,
        "listed_count" to lists.values.count { u.id in it.members }, "created_at" to fmt(u.created), "favourites_count" to u.likes.size,
        "verified" to u.verified, "statuses_count" to tweets.values.count { it.user === u },
        "profile_image_url" to "http://pbs.twimg.com/profile_images/${u.id}/${u.avatarV}_normal.png",
        "profile_image_url_https" to "https://pbs.twimg.com/profile_images/${u.id}/${u.avatarV}_normal.png",
        "profile_banner_url" to (if (u.banner != null) "https://pbs.twimg.com/profile_banners/${u.id}/${u.bannerV}" else null),
        "default_profile_image" to (u.avatar == null), "following" to (me != null && u.id in me.following))

    private fun idx(s: String, r: IntRange) = listOf(s.codePointCount(0, r.first), s.codePointCount(0, r.last + 1))
    /**
     * Links keep their written form, with url and expanded_url equal, whereas the service rewrites
     * each link in the text to a t.co address and lists the original as expanded_url.
     */
    private fun urlEnt(u: String, a: Int, b: Int) = mapOf("url" to u, "expanded_url" to u, "indices" to listOf(a, b),
        "display_url" to u.replace(Regex("^https?://(www\\.)?"), "").let { if (it.length > 26) it.take(25) + "…" else it })
    /**
     * The short code is the media id in base 36, e.g. id 1000036 gives lfms, whereas the service's
     * t.co codes are not derived from the id.
     */
    fun mediaLink(m: Media) = "https://t.co/" + java.lang.Long.toString(m.id, 36)
    /** The text as the service shows it: HTML-escaped, with the media link appended. */
    private fun shown(text: String, media: List<Media>) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") to
        (if (media.isEmpty()) "" else " " + mediaLink(media[0]))
    fun ents(body: String, full: String, media: List<Media>, expanded: String): Map<String, Any> = linkedMapOf(
        "hashtags" to Regex("(?<![\\w&])#(\\w*[A-Za-z_]\\w*)").findAll(body).map { mapOf("text" to it.groupValues[1], "indices" to idx(full, it.range)) }.toList(),
        "symbols" to listOf<Any>(),
        "user_mentions" to MENTION.findAll(body).mapNotNull { m -> byName(m.groupValues[1])?.let { u ->
            mapOf("screen_name" to u.screenName, "name" to u.name, "id" to u.id, "indices" to idx(full, m.range)) } }.toList(),
        "urls" to LINK.findAll(body).map { urlEnt(it.value, 0, 0) + ("indices" to idx(full, it.range)) }.toList()) +
        (if (media.isEmpty()) emptyMap() else mapOf("media" to media.mapIndexed { i, m -> mediaEnt(m, listOf(full.codePointCount(0, body.length) + 1, full.codePointCount(0, full.length)), "$expanded/${if (m.type == "photo") "photo" else "video"}/${i + 1}") }))
    fun mediaEnt(m: Media, ind: List<Int>, expanded: String): Map<String, Any?> {
        val img = if (m.type == "photo") "pbs.twimg.com/media/${m.id}.${Web.ext(m.mime)}" else if (m.type == "animated_gif") "pbs.twimg.com/tweet_video_thumb/${m.id}.png" else "pbs.twimg.com/ext_tw_video_thumb/${m.id}/pu/img/${m.id}.png"
        val sz = mapOf("w" to (if (m.w > 0) m.w else 320), "h" to (if (m.h > 0) m.h else 180), "resize" to "fit")
        // Every video reports the same 16:9 ratio, 3000 ms duration and fixed variant URLs
        // whatever its bytes, whereas the service reports each video's own.
        return linkedMapOf("id" to m.id, "indices" to ind, "media_url" to "http://$img", "media_url_https" to "https://$img",
            "url" to mediaLink(m), "display_url" to "pic.twitter.com/" + java.lang.Long.toString(m.id, 36), "expanded_url" to expanded, "type" to m.type,
            "sizes" to mapOf("thumb" to mapOf("w" to 150, "h" to 150, "resize" to "crop"), "small" to sz, "medium" to sz, "large" to sz)) +
            (if (m.type == "photo") emptyMap() else if (m.type == "animated_gif") mapOf("video_info" to mapOf("aspect_ratio" to listOf(16, 9),
                "variants" to listOf(mapOf("bitrate" to 0, "content_type" to "video/mp4", "url" to "https://video.twimg.com/tweet_video/${m.id}.mp4")))) else mapOf("video_info" to mapOf("aspect_ratio" to listOf(16, 9), "duration_millis" to 3000,
                "variants" to listOf(mapOf("content_type" to "application/x-mpegURL", "url" to "https://video.twimg.com/ext_tw_video/${m.id}/pu/pl/${m.id}.m3u8"),
                    mapOf("bitrate" to 256000, "content_type" to "video/mp4", "url" to "https://video.twimg.com/ext_tw_video/${m.id}/pu/vid/320x180/${m.id}.mp4"),
                    mapOf("bitrate" to 832000, "content_type" to "video/mp4", "url" to "https://video.twimg.com/ext_tw_video/${m.id}/pu/vid/640x360/${m.id}.mp4")))))
    }
    fun st(t: Tweet, me: User?): Map<String, Any?> {
        val o = t.retweetOf ?: t
        val (body, link) = shown(t.text, t.media); val full = body + link
        val permalink = "https://twitter.com/${t.user.screenName}/status/${t.id}"
        // lang is always en and source always the same web client here, whereas the service
        // detects the language and names the app that posted.
        val m = linkedMapOf<String, Any?>("created_at" to fmt(t.created), "id" to t.id, "text" to full, "full_text" to full,
            "truncated" to false, "display_text_range" to listOf(0, body.codePointCount(0, body.length)),
            "entities" to ents(body, full, t.media, permalink), "source" to "<a href=\"https://example.com/app\" rel=\"nofollow\">Web Client</a>",
            "in_reply_to_status_id" to t.replyTo?.id, "in_reply_to_user_id" to t.replyTo?.user?.id, "in_reply_to_screen_name" to t.replyTo?.user?.screenName, "user" to uj(t.user, me),
            "is_quote_status" to (t.quoted != null), "retweet_count" to o.retweets.size, "favorite_count" to o.likedBy.size,
            "favorited" to (me != null && me.id in o.likedBy), "retweeted" to (me != null && me.id in o.retweets), "possibly_sensitive" to o.sensitive, "lang" to "en")
        if (t.media.isNotEmpty()) m["extended_entities"] = mapOf("media" to (m["entities"] as Map<*, *>)["media"])
        if (t.retweetOf != null) m["retweeted_status"] = st(t.retweetOf, me)
        if (me != null && me.id in o.retweets) m["current_user_retweet"] = mapOf("id" to o.retweets[me.id])
        t.quoted?.let { q -> m["quoted_status_id"] = q.id
            val u = "https://twitter.com/${q.user.screenName}/status/${q.id}"
            m["quoted_status_permalink"] = mapOf("url" to u, "expanded" to u, "display" to u.removePrefix("https://"))
            if (tweets.containsKey(q.id)) m["quoted_status"] = st(q, me) }
        return m
    }
    fun dj(d: Dm): Map<String, Any?> {
        val (body, link) = shown(d.text, listOfNotNull(d.media)); val full = body + link
        val data = linkedMapOf<String, Any?>("text" to full, "entities" to ents(body, full, emptyList(), ""))
        d.media?.let { data["attachment"] = mapOf("type" to "media", "media" to mediaEnt(it, listOf(full.codePointCount(0, body.length) + 1, full.codePointCount(0, full.length)),
            "https://twitter.com/messages/media/${d.id}") + ("media_url_https" to "https://ton.twitter.com/1.1/ton/data/dm/${d.id}/${it.id}/${it.id}.${Web.ext(it.mime)}")) }
        return linkedMapOf("type" to "message_create", "id" to "${d.id}", "created_timestamp" to "${d.created.time}",
            "message_create" to mapOf("target" to mapOf("recipient_id" to "${d.to}"), "sender_id" to "${d.from}", "message_data" to data))
    }
    fun lj(l: UList, me: User?) = linkedMapOf("id" to l.id, "name" to l.name, "full_name" to "@${l.owner.screenName}/${l.slug}",
        "slug" to l.slug, "description" to l.description, "subscriber_count" to l.subscribers.size, "member_count" to l.members.size,
        "uri" to "/${l.owner.screenName}/lists/${l.slug}", "mode" to l.mode, "user" to uj(l.owner, me),
        "following" to (me != null && me.id in l.subscribers), "created_at" to fmt(l.created))
    private fun event(name: String, src: User, tgt: User, obj: Any?, v: User) =
        mapOf("event" to name, "source" to uj(src, v), "target" to uj(tgt, v), "target_object" to obj, "created_at" to fmt(Date()))

    // ---- streams ----
    private class Conn(val user: Long?, track: String?, follow: String?) {
        val q = LinkedBlockingQueue<String>()
        val track = track?.split(",")?.map { it.trim().lowercase().split(Regex("\\s+")).filter(String::isNotEmpty) }?.filter { it.isNotEmpty() } ?: emptyList()
        val follow = follow?.split(",")?.mapNotNull { it.trim().toLongOrNull() }?.toSet() ?: emptySet()
        // Track words match anywhere in the lowercased text, e.g. cat matches concatenate, whereas
        // the service matches whole words.
        fun matches(t: Tweet): Boolean { val s = t.text.lowercase()
            return track.any { p -> p.all { s.contains(it) } } || t.user.id in follow || (t.replyTo?.user?.id ?: 0) in follow || (t.retweetOf?.user?.id ?: 0) in follow }
    }
    private val conns = CopyOnWriteArrayList<Conn>()
    /** Whether [u] has a user stream open. */
    fun streaming(u: User) = conns.any { it.user == u.id }
    private fun push(to: Collection<Long>, f: (User) -> Any?) = conns.forEach { c ->
        if (c.user != null && c.user in to) users[c.user]?.let(f)?.let { c.q.offer(JSONValue.toJSONString(it)) } }
    private fun stream(ex: HttpExchange, c: Conn, first: String?) {
        ex.responseHeaders.add("Content-Type", "application/json"); ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        try {
            if (first != null) { out.write((first + "\r\n").toByteArray()); out.flush() }
            while (!stopped) { val l = c.q.poll(10, TimeUnit.SECONDS) ?: ""; out.write((l + "\r\n").toByteArray()); out.flush() }
        } catch (e: IOException) { } finally { conns -= c; runCatching { ex.close() } }
    }

    // ---- HTTP plumbing ----
    private fun handle(ex: HttpExchange) {
        var resp: Resp
        try {
            val raw = ex.requestURI.rawPath.removePrefix("/")
            val host = raw.substringBefore('/').lowercase().removePrefix("www.")
            val path = "/" + raw.substringAfter('/', "")
            val p = LinkedHashMap<String, String>(); val files = HashMap<String, ByteArray>()
            ex.requestURI.rawQuery?.let { form(it, p) }
            val body = ex.requestBody.readBytes()
            val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
            when {
                ct.startsWith("multipart/") -> multipart(body, ct.substringAfter("boundary=").trim('"'), p, files)
                ct.startsWith("application/json") -> {}
                body.isNotEmpty() -> form(String(body), p)
            }
            // Only the token is read from the OAuth header; the signature, consumer key, timestamp
            // and nonce go unchecked, whereas the service refuses a request whose signature does
            // not match.
            val auth = (ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("OAuth ").split(",").mapNotNull { kv ->
                kv.indexOf('=').takeIf { it > 0 }?.let { kv.substring(0, it).trim() to URLDecoder.decode(kv.substring(it + 1).trim().trim('"'), "UTF-8") } }.toMap()
            val r = Req(ex, host, path, p, files, body, auth, auth["oauth_token"]?.let { userOfToken(it) })
            if (host == "userstream.twitter.com" || host == "stream.twitter.com" && path.contains("statuses/")) {
                val (c, first) = synchronized(this) {
                    val me = if (host == "userstream.twitter.com") r.me() else null
                    val c = Conn(me?.id, r["track"], r["follow"]); conns += c
                    c to me?.let { JSONValue.toJSONString(mapOf("friends" to it.following.toList())) }
                }
                return stream(ex, c, first)
            }
            resp = synchronized(this) { route(r) }
        } catch (f: Fail) {
            resp = json(mapOf("errors" to listOf(mapOf("code" to f.tw, "message" to f.message))), f.code)
        } catch (e: Exception) {
            e.printStackTrace(); resp = json(mapOf("errors" to listOf(mapOf("code" to 131, "message" to "$e"))), 500)
        }
        try {
            // No request is ever limited here, whereas the service answers 429 once a window's
            // quota is spent and sends x-rate-limit headers.
            ex.responseHeaders.add("Content-Type", resp.type); resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(resp.code, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
            if (resp.body.isNotEmpty()) ex.responseBody.write(resp.body)
        } catch (e: IOException) { } finally { ex.close() }
    }
    private fun form(s: String, p: MutableMap<String, String>) = s.split("&").filter { it.isNotEmpty() }.forEach {
        p[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    private fun multipart(body: ByteArray, boundary: String, p: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        val s = String(body, Charsets.ISO_8859_1)
        s.split("--$boundary").forEach { part ->
            val i = part.indexOf("\r\n\r\n"); if (i < 0) return@forEach
            val head = part.substring(0, i); val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val v = part.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if (head.contains("filename=")) files[name] = v else p[name] = String(v, Charsets.UTF_8)
        }
    }
    private fun route(r: Req): Resp = when (r.host) {
        "api.twitter.com" -> if (r.path.startsWith("/oauth/")) oauth(r) else rest(r, r.path.removePrefix("/1.1/").removeSuffix(".json"))
        "upload.twitter.com" -> rest(r, r.path.removePrefix("/1.1/").removeSuffix(".json"))
        else -> web.route(r)
    }

    // ---- OAuth 1.0a sign-in ----
    private fun oauth(r: Req): Resp {
        fun text(s: String, code: Int = 200) = Resp(code, s.toByteArray(), "text/plain;charset=utf-8")
        return when (r.path) {
            "/oauth/request_token" -> { val t = rnd(32); val s = rnd(32)
                reqTokens[t] = arrayOf(s, r.auth["oauth_callback"] ?: r["oauth_callback"] ?: "oob", null, null)
                text("oauth_token=$t&oauth_token_secret=$s&oauth_callback_confirmed=true") }
            "/oauth/authorize", "/oauth/authenticate" -> {
                val t = r["oauth_token"]; val rt = reqTokens[t] ?: return text("Invalid request token.", 401)
                // The request token is approved at once for the given user or signInAs, with no
                // sign-in page for a person to confirm, as the service shows.
                val u = r["user_id"]?.toLongOrNull()?.let { users[it] } ?: user(r["screen_name"] ?: signInAs)
                val v = rnd(20); rt[2] = v; rt[3] = "${u.id}"
                if (rt[1] == "oob") text(v)
                else Resp(302, ByteArray(0), "text/html", mapOf("Location" to rt[1] + (if (rt[1]!!.contains('?')) "&" else "?") + "oauth_token=$t&oauth_verifier=$v"))
            }
            "/oauth/access_token" -> {
                val t = r.auth["oauth_token"] ?: r["oauth_token"]; val rt = reqTokens[t] ?: return text("Invalid request token.", 401)
                val v = r.auth["oauth_verifier"] ?: r["oauth_verifier"]
                if (rt[2] == null || rt[2] != v) return text("Error processing your OAuth request: Invalid oauth_verifier parameter", 401)
                reqTokens.remove(t); val u = users[rt[3]!!.toLong()]!!; val (at, s) = token(u)
                text("oauth_token=$at&oauth_token_secret=$s&user_id=${u.id}&screen_name=${u.screenName}")
            }
            else -> throw Fail(404, 34, "Sorry, that page does not exist.")
        }
    }

    // ---- REST v1.1 ----
    private fun target(r: Req, id: String = "user_id", name: String = "screen_name", def: User? = null): User =
        r[id]?.toLongOrNull()?.let { users[it] } ?: r[name]?.let { byName(it) } ?: (if (r[id] == null && r[name] == null) def else null) ?: throw Fail(404, 50, "User not found.")
    private fun tl(r: Req, all: List<Tweet>): List<Any> {
        val since = r.long("since_id") ?: 0; val max = r.long("max_id") ?: Long.MAX_VALUE; val n = r.int("count", 20).coerceIn(1, 200)
        return all.filter { it.id in (since + 1)..max }.drop((r.int("page", 1) - 1).coerceAtLeast(0) * n).take(n).map { st(it, r.me) }
    }
    private fun <T> cursor(r: Req, all: List<T>, key: String, def: Int, f: (T) -> Any?): Map<String, Any?> {
        val off = (r.long("cursor") ?: -1).let { if (it < 0) 0 else it.toInt() }; val n = r.int("count", def).coerceAtLeast(1)
        return mapOf(key to all.drop(off).take(n).map(f), "next_cursor" to (if (off + n < all.size) off + n else 0), "previous_cursor" to (if (off > 0) -1 else 0))
    }
    private fun ulist(r: Req): UList = r.long("list_id")?.let { lists[it] } ?: r["slug"]?.let { s ->
        val o = target(r, "owner_id", "owner_screen_name"); lists.values.firstOrNull { it.owner === o && it.slug == s } } ?: throw Fail(404, 34, "Sorry, that page does not exist.")
    /** A list's name starts with a letter and has at most 25 characters. */
    private fun listName(n: String) = n.also { if (!Regex("\\p{L}.{0,24}").matches(it)) throw Fail(403, 0, "The list name is not valid.") }
    private fun own(r: Req, l: UList) = l.also { if (it.owner !== r.me()) throw Fail(403, 110, "You are not allowed to change this list.") }
    private fun users(ids: Collection<Long>) = ids.reversed().mapNotNull { users[it] }
    private fun search(q: String, v: User?): List<Tweet> {
        // OR is dropped, so the words on both sides must all match, whereas the service matches a
        // tweet containing either.
        val terms = Regex("(-?)(\"[^\"]*\"|\\S+)").findAll(q).map { (it.groupValues[1] == "-") to it.groupValues[2].trim('"').lowercase() }.filter { it.second != "or" }.toList()
        return tweets.descendingMap().values.filter { t -> (v == null || visible(t, v)) && terms.all { (neg, w) ->
            val o = t.retweetOf ?: t
            val ok = when {
                w.startsWith("from:") -> t.user.screenName.equals(w.substring(5).removePrefix("@"), true)
                w.startsWith("to:") -> t.replyTo?.user?.screenName.equals(w.substring(3).removePrefix("@"), true) || t.text.lowercase().startsWith("@" + w.substring(3).removePrefix("@") + " ")
                w.startsWith("filter:") -> when (w.substring(7)) {
                    "media", "images", "twimg" -> o.media.isNotEmpty() && (w != "filter:images" || o.media[0].type == "photo")
                    "videos", "native_video" -> o.media.any { it.type != "photo" }
                    "links" -> o.media.isNotEmpty() || LINK.containsMatchIn(o.text)
                    "retweets", "nativeretweets" -> t.retweetOf != null
                    "replies" -> t.replyTo != null; "verified" -> t.user.verified; "quote" -> t.quoted != null
                    else -> true }
                // These operators match every tweet here, whereas the service filters by language
                // and date.
                w.startsWith("lang:") || w.startsWith("since:") || w.startsWith("until:") -> true
                else -> t.text.lowercase().contains(w) || (w.startsWith("@") && t.user.screenName.equals(w.substring(1), true))
            }
            ok != neg } }
    }
    private fun trends(): List<Map<String, Any?>> {
        val c = LinkedHashMap<String, Pair<String, Int>>()
        tweets.descendingMap().values.forEach { t -> Regex("(?<![\\w&])#(\\w*[A-Za-z_]\\w*)").findAll(t.text).map { it.value }.toSet().forEach { h ->
            c[h.lowercase()] = (c[h.lowercase()]?.first ?: h) to (c[h.lowercase()]?.second ?: 0) + 1 } }
        return c.values.sortedByDescending { it.second }.take(50).map { (h, n) ->
            mapOf("name" to h, "url" to "http://twitter.com/search?q=${enc(h)}", "promoted_content" to null, "query" to enc(h), "tweet_volume" to n) }
    }
    private fun upload(r: Req): Resp {
        fun up(m: Media, fin: Boolean) = json(linkedMapOf<String, Any?>("media_id" to m.id, "media_id_string" to "${m.id}", "size" to m.bytes.size, "expires_after_secs" to 86400) +
            (if (m.type == "photo") mapOf("image" to mapOf("image_type" to m.mime, "w" to m.w, "h" to m.h)) else if (fin) mapOf("video" to mapOf("video_type" to m.mime)) else emptyMap()) +
            (if (fin) mapOf("processing_info" to mapOf("state" to "succeeded", "progress_percent" to 100)) else emptyMap()))
        r.me()
        return when (r["command"]) {
            "INIT" -> Media(nid(), "video", ByteArray(0), r["media_type"] ?: "").also { media[it.id] = it }.let { up(it, false) }
            "APPEND" -> { media[r.long("media_id")]?.let { it.bytes += r.files["media"] ?: Base64.getDecoder().decode(r["media_data"] ?: "") } ?: throw Fail(400, 324, "Invalid media id.")
                Resp(204, ByteArray(0)) }
            "FINALIZE", "STATUS" -> (media[r.long("media_id")] ?: throw Fail(400, 324, "Invalid media id.")).let { web.sniff(it, it.mime.ifEmpty { null }); up(it, true) }
            else -> { val b = r.files["media"] ?: r["media_data"]?.let { Base64.getDecoder().decode(it) } ?: throw Fail(400, 38, "media parameter is missing.")
                Media(nid(), "photo", b, "").also { web.sniff(it, null); media[it.id] = it }.let { up(it, false) } }
        }
    }
    private fun rest(r: Req, p: String): Resp {
        val me = r.me
        fun ids(all: Collection<Long>) = json(cursor(r, all.reversed(), "ids", 5000) { it })
        fun usersPage(all: Collection<Long>) = json(cursor(r, users(all), "users", 20) { uj(it, me) })
        fun pathId() = p.substringAfterLast('/').toLongOrNull() ?: r.long("id") ?: throw Fail(404, 144, "No status found with that ID.")
        return when (p) {
            "media/upload" -> upload(r)
            "account/verify_credentials" -> json(uj(r.me(), me))
            "account/update_profile" -> r.me().let { u -> r["name"]?.let { u.name = it }; r.p["url"]?.let { u.url = it }; r.p["location"]?.let { u.location = it }
                r.p["description"]?.let { u.description = it }; push(setOf(u.id)) { v -> mapOf("event" to "user_update", "source" to uj(u, v), "target" to uj(u, v), "created_at" to fmt(Date())) }; json(uj(u, me)) }
            "account/update_profile_image" -> r.me().let { u -> u.avatar = r.files["image"] ?: Base64.getDecoder().decode(r["image"] ?: throw Fail(400, 38, "image parameter is missing.")); u.avatarV++; json(uj(u, me)) }
            "account/update_profile_banner" -> r.me().let { u -> u.banner = r.files["banner"] ?: Base64.getDecoder().decode(r["banner"] ?: throw Fail(400, 38, "banner parameter is missing.")); u.bannerV++; Resp(201, ByteArray(0)) }
            "users/show" -> json(uj(target(r), me))
            "users/lookup" -> json(((r["user_id"]?.split(",")?.mapNotNull { users[it.trim().toLongOrNull()] } ?: listOf()) +
                (r["screen_name"]?.split(",")?.mapNotNull { byName(it.trim()) } ?: listOf())).distinct().map { uj(it, me) }.ifEmpty { throw Fail(404, 17, "No user matches for specified terms.") })
            "users/search" -> { val q = (r["q"] ?: "").lowercase().removePrefix("@"); val n = r.int("count", 20)
                json(users.values.filter { q.isNotEmpty() && (it.screenName.lowercase().contains(q) || it.name.lowercase().contains(q) || it.description.lowercase().contains(q)) }
                    .drop((r.int("page", 1) - 1).coerceAtLeast(0) * n).take(n).map { uj(it, me) }) }
            "friendships/create" -> json(uj(follow(r.me(), target(r)), me))
            "friendships/destroy" -> json(uj(unfollow(r.me(), target(r)), me))
            "friendships/show" -> { val a = target(r, "source_id", "source_screen_name", me); val b = target(r, "target_id", "target_screen_name")
                json(mapOf("relationship" to mapOf("source" to mapOf("id" to a.id, "screen_name" to a.screenName, "following" to (b.id in a.following),
                    "followed_by" to (a.id in b.following), "blocking" to (b.id in a.blocks), "blocked_by" to (a.id in b.blocks), "muting" to (b.id in a.mutes),
                    "notifications_enabled" to false, "can_dm" to (a.id in b.following && a.id !in b.blocks), "want_retweets" to true, "marked_spam" to false, "all_replies" to false),
                    "target" to mapOf("id" to b.id, "screen_name" to b.screenName, "following" to (a.id in b.following), "followed_by" to (b.id in a.following))))) }
            "friends/ids" -> ids(target(r, def = r.me()).following)
            "followers/ids" -> ids(target(r, def = r.me()).followers)
            "friends/list" -> usersPage(target(r, def = r.me()).following)
            "followers/list" -> usersPage(target(r, def = r.me()).followers)
            "blocks/create" -> json(uj(block(r.me(), target(r)), me))
            "blocks/destroy" -> json(uj(block(r.me(), target(r), false), me))
            "mutes/users/create" -> json(uj(mute(r.me(), target(r)), me))
            "mutes/users/destroy" -> json(uj(mute(r.me(), target(r), false), me))
            "statuses/home_timeline" -> json(tl(r, home(r.me())))
            "statuses/mentions_timeline" -> json(tl(r, mentions(r.me())))
            "statuses/user_timeline" -> { val u = target(r, def = r.me()); if (me != null && me.id in u.blocks) throw Fail(401, 136, "You have been blocked from viewing this user's tweets.")
                json(tl(r, tweets.descendingMap().values.filter { it.user === u && (r["include_rts"] != "false" || it.retweetOf == null) && (r["exclude_replies"] != "true" || it.replyTo == null) })) }
            "statuses/update" -> { val u = r.me()
                val ms = r["media_ids"]?.split(",")?.map { media[it.trim().toLongOrNull()] ?: throw Fail(400, 324, "The validation of media ids failed.") } ?: listOf()
                json(st(tweet(u, r["status"] ?: "", r.long("in_reply_to_status_id"), ms, r["attachment_url"]?.let { QUOTE.find(it)?.groupValues?.get(1)?.toLong() }), u)) }
            "favorites/create" -> json(st(like(r.me(), pathId()), me))
            "favorites/destroy" -> json(st(unlike(r.me(), pathId()), me))
            "favorites/list" -> { val u = target(r, def = r.me()); json(tl(r, u.likes.reversed().mapNotNull { tweets[it] })) }
            "search/tweets" -> { val q = r["q"] ?: throw Fail(400, 25, "Query parameters are missing."); val res = search(q, me); val page = tl(r, res)
                val ids = page.map { (it as Map<*, *>)["id"] as Long }; val n = r.int("count", 15)
                json(mapOf("statuses" to page, "search_metadata" to mapOf("completed_in" to 0.001, "max_id" to (ids.firstOrNull() ?: 0), "query" to enc(q),
                    "refresh_url" to "?since_id=${ids.firstOrNull() ?: 0}&q=${enc(q)}", "count" to n, "since_id" to (r.long("since_id") ?: 0)) + (if (ids.size >= n && res.any { it.id < ids.last() }) mapOf("next_results" to "?max_id=${ids.last() - 1}&q=${enc(q)}&count=$n") else emptyMap()))) }
            "trends/place" -> { val w = r.long("id") ?: 1
                val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                json(listOf(mapOf("trends" to trends(), "as_of" to now, "created_at" to now, "locations" to listOf(mapOf("name" to (if (w == 1L) "Worldwide" else "Place $w"), "woeid" to w))))) }
            "direct_messages/events/list" -> json(cursor(r, dmsOf(r.me()), "events", 20) { dj(it) }.let { m -> if (m["next_cursor"] == 0) m - "next_cursor" else m + ("next_cursor" to "${m["next_cursor"]}") })
            "direct_messages/events/show" -> json(mapOf("event" to dj(dmsOf(r.me()).firstOrNull { it.id == r.long("id") } ?: throw Fail(404, 34, "Sorry, that page does not exist."))))
            "direct_messages/events/destroy" -> { val d = dmsOf(r.me()).firstOrNull { it.id == r.long("id") } ?: throw Fail(404, 34, "Sorry, that page does not exist."); dms.remove(d); Resp(204, ByteArray(0)) }
            "direct_messages/events/new" -> { val ev = (org.json.simple.parser.JSONParser().parse(String(r.body, Charsets.UTF_8)) as Map<*, *>)["event"] as Map<*, *>
                val mc = ev["message_create"] as Map<*, *>; val data = mc["message_data"] as Map<*, *>
                val to = users["${(mc["target"] as Map<*, *>)["recipient_id"]}".toLongOrNull()] ?: throw Fail(404, 50, "User not found.")
                val m = ((data["attachment"] as? Map<*, *>)?.get("media") as? Map<*, *>)?.let { media["${it["id"]}".toLongOrNull()] ?: throw Fail(400, 324, "Invalid media id.") }
                json(mapOf("event" to dj(dm(r.me(), to, "${data["text"] ?: ""}", m)))) }
            "lists/ownerships" -> target(r, def = r.me()).let { u -> json(cursor(r, lists.values.filter { it.owner === u }.reversed(), "lists", 20) { lj(it, me) }) }
            "lists/subscriptions" -> target(r, def = r.me()).let { u -> json(cursor(r, lists.values.filter { u.id in it.subscribers }.reversed(), "lists", 20) { lj(it, me) }) }
            "lists/memberships" -> target(r, def = r.me()).let { u -> json(cursor(r, lists.values.filter { u.id in it.members }.reversed(), "lists", 20) { lj(it, me) }) }
            "lists/show" -> json(lj(ulist(r), me))
            "lists/statuses" -> ulist(r).let { l -> json(tl(r, tweets.descendingMap().values.filter { it.user.id in l.members && (r["include_rts"] != "false" || it.retweetOf == null) })) }
            "lists/members" -> usersPage(ulist(r).members)
            "lists/subscribers" -> usersPage(ulist(r).subscribers)
            "lists/create" -> json(lj(list(r.me(), listName(r["name"] ?: throw Fail(403, 0, "Missing name.")), r["description"] ?: "", r["mode"] ?: "public"), me))
            "lists/update" -> own(r, ulist(r)).let { l -> r["name"]?.let { l.name = listName(it) }; r.p["description"]?.let { l.description = it }; r["mode"]?.let { l.mode = it }; json(lj(l, me)) }
            "lists/destroy" -> own(r, ulist(r)).let { lists.remove(it.id); json(lj(it, me)) }
            "lists/members/create" -> own(r, ulist(r)).let { l -> addMember(l, target(r)); json(lj(l, me)) }
            "lists/members/destroy" -> own(r, ulist(r)).let { l -> addMember(l, target(r), false); json(lj(l, me)) }
            "lists/subscribers/create" -> ulist(r).let { l -> subscribe(l, r.me()); json(lj(l, me)) }
            "lists/subscribers/destroy" -> ulist(r).let { l -> subscribe(l, r.me(), false); json(lj(l, me)) }
            else -> when {
                p.startsWith("statuses/show") -> json(st(tw(pathId()), me))
                p.startsWith("statuses/destroy/") -> json(st(delete(r.me(), pathId()), me))
                p.startsWith("statuses/retweet/") -> json(st(retweet(r.me(), pathId()), me))
                p.startsWith("statuses/unretweet/") -> json(st(unretweet(r.me(), pathId()), me))
                else -> throw Fail(404, 34, "Sorry, that page does not exist.")
            }
        }
    }
}

internal val MENTION = Regex("(?<![\\w@])@(\\w{1,15})")
internal val LINK = Regex("https?://[^\\s]*[^\\s.,!?:;)\"']")
internal val QUOTE = Regex("https?://(?:www\\.|mobile\\.)?twitter\\.com/\\w+/status(?:es)?/(\\d+)")
internal val RND = Random()
