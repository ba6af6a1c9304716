/*
 * Turns an intent carrying "action", "data" and "auth" extras into the matching screen: a user
 * profile, a tweet, a direct-message chat or the launcher's notifications page. The routing runs
 * inside the callback given to Fluce.addListener. That callback first drops the notification named
 * by "notificationId", then makes the account matching "auth" current. This activity only routes,
 * and every path ends in finish().
 */
package pridaza.fluce.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import pridaza.fluce.Fluce
import pridaza.fluce.R

class RedirectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redirection)
        if (intent.hasExtra("action") && intent.hasExtra("data") && intent.hasExtra("auth")) {
            val action = intent.getStringExtra("action")
            // A missing "data" long reads as -1; it is the user id for "user" and "directMessage"
            // and the status id for "status".
            val data = intent.getLongExtra("data", -1L)
            val auth = intent.getStringExtra("auth")
            Fluce.addListener {
                if (intent.hasExtra("notificationId")) {
                    val nid = intent.getIntExtra("notificationId", -1)
                    Fluce.notificationHandler.removeNotification(nid)
                    // Clears the whole userNotificationCollab collection, not just entries tied to
                    // this notification.
                    Fluce.notificationHandler.userNotificationCollab.clear()
                }
                // An unknown auth string starts nothing, and control falls through to the finish()
                // below.
                val account = Fluce.accountHandler.getAccount(auth)
                if (account != null) {
                    var intent: Intent
                    // Asserts that a current account exists and swaps it only when the user id
                    // differs.
                    if (Fluce.accountHandler.currentAccount!!.userid != account.userid) {
                        Fluce.accountHandler.switchActiveAccount(account)
                    }
                    when (action) {
                        "user" -> {
                            // A null or destroyed launcher reference means none is running, so one
                            // is started before the target opens on top of it.
                            if (Fluce.launcherActivity == null || Fluce.launcherActivity!!.isDestroyed) {
                                intent = Intent(this, LauncherActivity::class.java)
                                intent.flags = 0
                                startActivity(intent)
                            }
                            intent = Intent(this, UserProfileActivity::class.java)
                            intent.putExtra("user", data)
                            intent.flags = 0
                            startActivity(intent)
                        }
                        "status" -> {
                            if (Fluce.launcherActivity == null || Fluce.launcherActivity!!.isDestroyed) {
                                intent = Intent(this, LauncherActivity::class.java)
                                intent.flags = 0
                                startActivity(intent)
                            }
                            intent = Intent(this, TweetActivity::class.java)
                            intent.putExtra("status", data)
                            intent.flags = 0
                            startActivity(intent)
                        }
                        "directMessage" -> {
                            // The "user" extra, defaulting to -1, and data identify which
                            // direct-message notification to clear.
                            Fluce.notificationHandler.clearDirectMessageNotification(this@RedirectionActivity.intent.getLongExtra("user", -1L), data)
                            if (Fluce.launcherActivity == null || Fluce.launcherActivity!!.isDestroyed) {
                                intent = Intent(this, LauncherActivity::class.java)
                                intent.flags = 0
                                startActivity(intent)
                            }
                            println("lalalla")
                            // The chat opens only when the lookup hands back a non-null user,
                            // which is passed as the "partner" extra.
                            Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, data, true, false) { user ->
                                println("lolololol")
                                if (user != null) {
                                    println("lalalla")
                                    intent = Intent(this, DirectMessageChatActivity::class.java)
                                    intent.putExtra("partner", user)
                                    intent.flags = 0
                                    startActivity(intent)
                                }
                            }
                        }
                        "notifications" -> {
                            // Page 1 is saved under "page" in this account's launcher preferences
                            // on both paths below.
                            val settings = getSharedPreferences("launcher_preferences_" + Fluce.accountHandler.currentAccount!!.userid, Context.MODE_PRIVATE).edit()
                            settings.putInt("page", 1)
                            settings.apply()
                            // A live launcher belonging to another user id is not reused; a fresh
                            // one is started instead.
                            if (Fluce.launcherActivity == null || Fluce.launcherActivity!!.isDestroyed || Fluce.launcherActivity!!.userid != account.userid) {
                                intent = Intent(this, LauncherActivity::class.java)
                                intent.flags = 0
                                startActivity(intent)
                            } else {
                                // Item 1 is reclicked only if it is already current, then it is
                                // selected in the menu and the pager scrolls there with animation.
                                if (Fluce.launcherActivity!!.currentMenuItem == 1) {
                                    Fluce.launcherActivity!!.reclickItem(1)
                                }
                                Fluce.launcherActivity!!.currentMenuItem =1
                                Fluce.launcherActivity!!.updateBottomMenu(1)
                                Fluce.launcherActivity!!.findViewById<android.support.v4.view.ViewPager>(R.id.container).setCurrentItem(1, true)
                                finish()
                                // Returning here skips the shared finish() at the end, since
                                // finish() has just been called.
                                return@addListener
                            }
                        }
                    }
                }
                finish()
            }
        } else {
            finish()
        }
    }
}
