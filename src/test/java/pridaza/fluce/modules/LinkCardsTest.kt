/*
 * Checks the link cards on home timeline rows for YouTube, Spotify, Swarm check-ins, ordinary web
 * pages and quoted tweets. seed posts one tweet of each kind for a fresh user and registers the
 * matching oEmbed, check-in and page data with StandIn's web side. It returns the texts each card
 * should show, keyed by the start of the tweet's text. Both tests first wait for every card to
 * fill in. One then taps the page and quote cards, and the other switches all five modules off in
 * Settings and expects every card hidden.
 */
package pridaza.fluce.modules

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.ui.LauncherActivity
import pridaza.fluce.ui.TweetActivity
import pridaza.fluce.ui.back
import pridaza.fluce.ui.openFromDashboard
import pridaza.fluce.ui.row
import pridaza.fluce.ui.settings.SettingsDashboardActivity
import pridaza.fluce.ui.settings.SettingsModulesActivity
import pridaza.fluce.ui.signedIn
import pridaza.fluce.ui.tap
import standin.StandIn
import standin.User
import standin.shared

/**
 * The h2400dp qualifier gives a 2400dp-tall screen, so more of the home list is laid out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class LinkCardsTest {
    private val standIn = StandIn.shared()

    /** A user whose home shows a tweet with each kind of card; the texts each card shows once loaded, by the tweet's text. */
    private fun seed(): Pair<User, Map<String, List<String>>> {
        // n is added to every name, link and text below, so each seeded item is distinct.
        val me = standIn.user("lc" + standIn.nid()); val n = standIn.nid()
        // The id is cut to 11 characters, the usual length of a YouTube video id; for example, n =
        // 42 gives Vid42xxxxxx.
        val video = "https://www.youtube.com/watch?v=" + ("Vid$n" + "xxxxxxxx").take(11)
        standIn.web.oembed(video, "A song on video $n", "The Channel $n")
        standIn.tweet(me, "Watch $video")
        val track = "https://open.spotify.com/track/tr$n"
        standIn.web.oembed(track, "A track to hear $n")
        standIn.tweet(me, "Listen $track")
        // checkin returns the link that the tweet then carries.
        val checkin = standIn.web.checkin("sw$n", "Ann", "Cafe Blue", "1 Harbour Street", "Portsmouth", "United Kingdom")
        standIn.tweet(me, "I'm at Cafe Blue $checkin")
        val page = "https://news.example/story-$n"
        standIn.web.page(page, "Story headline $n", "What the story says $n", "https://news.example/pic-$n.png")
        standIn.tweet(me, "Read $page")
        val quoted = standIn.tweet(standIn.user("lq" + n), "The quoted words $n")
        standIn.tweet(me, "Quoting this", quote = quoted.id)
        // linkedMapOf keeps insertion order, so the tests wait for the cards in the order they
        // were posted. The Swarm card shows the name joined with the street, and the city joined
        // with the country.
        return me to linkedMapOf("Watch" to listOf("A song on video $n", "The Channel $n"), "Listen" to listOf("A track to hear $n"),
            "I'm at Cafe Blue" to listOf("Ann at 1 Harbour Street", "Portsmouth, United Kingdom"),
            "Read" to listOf("Story headline $n", "What the story says $n"), "Quoting this" to listOf("The quoted words $n"))
    }

    /**
     * Null while the row or its holder is not laid out, so the waits below keep retrying.
     */
    private fun Phone.card(text: String) = row(text)?.findViewById<ViewGroup>(R.id.tweet_item_holder)

    @Test
    fun `home rows show the YouTube, Spotify, Swarm, web page and quote cards with the services' data, and a tap opens them`() {
        val (me, cards) = seed()
        val phone = signedIn(me)
        // The expected texts must all be inside this row's card holder, not just anywhere on
        // screen.
        for ((text, shown) in cards) phone.until { phone.card(text)?.let { phone.texts(it).containsAll(shown) } == true }

        // Clicking the page card must leave the app with an ACTION_VIEW intent for the story link.
        phone.card("Read")!!.getChildAt(0).performClick()
        val opened = shadowOf(phone.app).nextStartedActivity
        // Also takes the current screen's next activity started for a result, draining that queue
        // before the quote tap.
        shadowOf(phone.current!!).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://news.example/story-"))

        // The quote card opens the quoted tweet inside the app, in TweetActivity.
        phone.card("Quoting this")!!.getChildAt(0).performClick()
        phone.until { phone.current is TweetActivity }
        assertTrue(phone.texts().any { it.startsWith("The quoted words") })
    }

    @Test
    fun `each module switched off in Settings hides its card`() {
        val (me, cards) = seed()
        val phone = signedIn(me)
        for ((text, shown) in cards) phone.until { phone.card(text)?.let { phone.texts(it).containsAll(shown) } == true }

        phone.openFromDashboard(R.string.action_settings)
        phone.until { phone.current is SettingsDashboardActivity }
        phone.tap(phone.app.getString(R.string.settings_modules_title))
        phone.until { phone.current is SettingsModulesActivity }
        // The cards were all shown above, so one tap on each title switches its module off: meta
        // loading for the page card, then quote, Swarm, Spotify and YouTube.
        for (title in listOf(R.string.tweet_settings_load_meta_title, R.string.tweet_settings_label_module_quote_title, R.string.tweet_settings_label_module_swarm_title,
                R.string.tweet_settings_label_module_spotify_title, R.string.tweet_settings_label_module_youtube_title)) phone.tap(phone.app.getString(title))
        // Backs out of each settings screen until the launcher is on top again.
        while (phone.current !is LauncherActivity) phone.back()
        // Each row stays in the list, but its card holder becomes GONE.
        for (text in cards.keys) phone.until { phone.row(text) != null && phone.card(text)!!.visibility == View.GONE }
    }
}
