/*
 * Holds per-account settings in memory as a userid-to-key-to-Setting map, backed by the
 * user_settings table. initialize creates the table, seeds the dashboard default for each known
 * account and then loads the stored rows, so stored values override defaults. Getters and setters
 * create missing entries on demand. saveSettings rewrites the whole table from memory.
 */
package pridaza.fluce.app

import android.content.Context
import pridaza.fluce.Fluce

public class FluceUserSettings {
    /**
     * Outer key is the userid, inner key is the setting key; each inner map is created by
     * fillDefault or loadSettings.
     */
    val settings = HashMap<String, HashMap<String, Setting>>()
    public lateinit var context: Context;
    public fun initialize(context: Context) {
        this.context = context;
        //Create table for user settings persistence
        Fluce.storageHandler.database.execSQL("CREATE TABLE IF NOT EXISTS user_settings (userid VARCHAR(100) NOT NULL, skey VARCHAR(100) NOT NULL, svalue VARCHAR(100) NOT NULL)")

        //Fill default settings for all available accounts
        for(fluceOauthAccount in Fluce.accountHandler.fluceOauthAccounts) {
            fillDefault(fluceOauthAccount!!.userid)
        }

        //Load settings from disk
        loadSettings()
    }

    private fun fillDefault(userid: String) {
        if(!settings.containsKey(userid)) {
            settings[userid] = HashMap<String, Setting>()
        }
        // Overwrites any existing value for this key, so calling it on a populated map resets the
        // dashboard setting to true.
        settings[userid]!!["fluceDashDashboard"] = FluceUserSettings.Setting("fluceDashDashboard", true)
    }

    public fun getUserSettings(userid: String) : HashMap<String, Setting> {
        if(!settings.containsKey(userid)) {
            fillDefault(userid)
        }
        return settings[userid]!!;
    }

    public fun setUserSetting(userid: String, key: String, setting: Setting) {
        if(!settings.containsKey(userid)) {
            fillDefault(userid)
        }
        // Changes only memory; saveSettings must be called for the value to persist.
        settings[userid]!![key] = setting
    }

    private fun loadSettings() {
        System.out.println("[Info] Loading user settings")
        try {
            val userSettingsCursor = Fluce.storageHandler.database.rawQuery("SELECT * FROM user_settings", null)
            try {
            if(userSettingsCursor.moveToFirst()) {
                while(!userSettingsCursor.isAfterLast) {
                    // Columns are read by position, in the order userid, skey, svalue used when
                    // the table is created.
                    val userid = userSettingsCursor.getString(0)
                    val key = userSettingsCursor.getString(1)
                    val value = userSettingsCursor.getString(2)
                    var finalValue: Any = value
                    if(finalValue == "true") {
                        finalValue = true
                    } else if(finalValue == "false") {
                        finalValue = false
                    } else {
                        // An all-digit string becomes an Int when it fits, for example "12" gives
                        // 12; "-5" contains a non-digit and stays a String, while "99999999999"
                        // overflows, so toIntOrNull returns null and the String is kept.
                        if(value.isInteger()) {
                            finalValue = value.toIntOrNull() ?: value
                        }
                    }

                    //Create map if not already present
                    if(!settings.containsKey(userid)) {
                        settings[userid] = HashMap<String, Setting>()
                    }

                    settings[userid]!![key] = FluceUserSettings.Setting(key, finalValue)
                    userSettingsCursor.moveToNext()
                }
            }
            } finally {
                userSettingsCursor.close()
            }
        }catch(e : Exception) {
            System.out.println("[Error] Failed while loading user settings")
            e.printStackTrace()
        }
    }

    public fun saveSettings() {
        // Deletes every row first, then inserts all in-memory settings, so the table mirrors the
        // map exactly.
        Fluce.storageHandler.database.execSQL("DELETE FROM user_settings")
        for(key in this.settings.keys) {
            for(setting in this.settings[key]!!.values) {
                // Values are stored with toString, so true and 12 are saved as "true" and "12",
                // which loadSettings turns back into a Boolean and an Int.
                Fluce.storageHandler.database.execSQL("INSERT INTO user_settings (userid,skey,svalue) VALUES (?,?,?)", arrayOf<Any>(key, setting.key, setting.value.toString()))
            }
        }
    }

    class Setting (
        val key: String,
        val value: Any
    )

    private fun String.isInteger(): Boolean {
        /**
         * Checks that every character is a digit; a minus sign or a decimal point makes this
         * false.
         */
        return this.all { Character.isDigit(it) }
    }
}
