/*
 * Keeps a highlight colour for each screen name in a SQLite table and mirrors it in an in-memory
 * map. `initialize` must run first: it creates the table if needed and loads the rows on a
 * background thread. Writes go to the database first and then to the map. Lookups read only the
 * map and convert the stored hex string to a colour int.
 */
package pridaza.fluce.app

import android.content.Context
import android.graphics.Color

import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceUser

import org.jetbrains.anko.doAsync

class FluceCosmetics {

    lateinit var context: Context
    /**
     * Keyed by lower-cased screen name and locked on itself, because the background loader and
     * callers may use it from different threads.
     */
    private val userHighlights = HashMap<String, UserHighlight>()

    class UserHighlight() {
        var screenName: String = ""
        var colorHex: String = "#000000"
    }

    fun initialize(context: Context) {
        this.context = context
        println("[Info] Initialize Fluce Cosmetics")

        doAsync {
            loadUserHighlights()
        }
    }

    /**
     * Column 0 is `screenName` and column 1 is `colorValue`, matching the `CREATE` statement. A
     * failure is only logged, so any rows already copied into the map stay there.
     */
    private fun loadUserHighlights() {
        println("[Info] Loading User Highlights")
        Fluce.storageHandler.database.execSQL("CREATE TABLE IF NOT EXISTS cosmetics_user_highlight (screenName VARCHAR(100) NOT NULL, colorValue VARCHAR(100) NOT NULL)")

        try {
            val cursor = Fluce.storageHandler.database.rawQuery("SELECT * FROM cosmetics_user_highlight", null)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val userHighlight = UserHighlight()
                    userHighlight.screenName = cursor.getString(0)
                    userHighlight.colorHex = cursor.getString(1)
                    synchronized(userHighlights) {
                        userHighlights.put(userHighlight.screenName, userHighlight)
                    }
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (e: Exception) {
            println("[Info] Failed while loading User Highlights: ${e.message}")
        }

        println("[Info] Loaded ${userHighlights.size} User Highlights")
    }

    /**
     * Deleting before inserting keeps one row per lower-cased name, so "Alice" and "alice" share a
     * single row and a single map entry.
     */
    fun registerUserHighlight(userHighlight: UserHighlight) {
        Fluce.storageHandler.database.execSQL("DELETE FROM cosmetics_user_highlight WHERE screenName=?", arrayOf(userHighlight.screenName.toLowerCase()))
        Fluce.storageHandler.database.execSQL("INSERT INTO cosmetics_user_highlight (screenName, colorValue) VALUES (?, ?)", arrayOf(userHighlight.screenName.toLowerCase(), userHighlight.colorHex))
        synchronized(userHighlights) {
            userHighlights.put(userHighlight.screenName.toLowerCase(), userHighlight)
        }
    }

    fun deleteUserHighlight(screenName: String) {
        Fluce.storageHandler.database.execSQL("DELETE FROM cosmetics_user_highlight WHERE screenName=?", arrayOf(screenName.toLowerCase()))
        synchronized(userHighlights) {
            userHighlights.remove(screenName.toLowerCase())
        }
    }

    fun getUserHighlight(fluceUser: FluceUser): Int? {
        return getUserHighlight(fluceUser.screenName)
    }

    /**
     * `Color.parseColor` turns "#FF0000" into opaque red, and it throws `IllegalArgumentException`
     * on a string it cannot parse.
     */
    fun getUserHighlight(screenName: String): Int? {
        val userHighlight = synchronized(userHighlights) { userHighlights[screenName.toLowerCase()] }
        if (userHighlight == null) {
            return null
        }

        return Color.parseColor(userHighlight.colorHex)
    }
}
