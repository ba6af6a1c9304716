/*
 * Opens two SQLite files named storage.db, one in the app's files directory and one in its cache
 * directory, and creates the accounts and tweet_drafts tables in the first if they are missing.
 */
package pridaza.fluce.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class FluceStorageHandler {
    lateinit var database:SQLiteDatabase
    lateinit var cacheDatabase:SQLiteDatabase
    /**
     * Must run before either database is read, since both are lateinit and throw until assigned.
     */
    fun initialize(context:Context) {
        val resPath = context.filesDir.path+"/storage.db"
        database = SQLiteDatabase.openOrCreateDatabase(resPath,null)
        val cacheResPath = context.cacheDir.path+"/storage.db"
        cacheDatabase = SQLiteDatabase.openOrCreateDatabase(cacheResPath,null)
        //Create tables
        database.execSQL("CREATE TABLE IF NOT EXISTS accounts (userid VARCHAR(100) NOT NULL, screen_name VARCHAR(100) NOT NULL, active INT(1) NOT NULL, access_token INT NOT NULL, access_token_secret INT NOT NULL, jsondata LONGTEXT NOT NULL DEFAULT '')")
        database.execSQL("CREATE TABLE IF NOT EXISTS tweet_drafts (identifier VARCHAR(100), draft LONGTEXT)")
    }
}
