/*
 * Keeps the app's color designs: three built-in designs, user designs cached in a `designs`
 * database table, and the design currently chosen. initialize() builds the built-ins and creates
 * the table if needed, then loadCache() appends the stored designs and restores the chosen
 * identifier from the `settings` table. The update methods walk a view tree and hand each matching
 * DesignValue to views that implement Customizable, matched through their "|"-separated keys.
 * addToCache, deleteFromCache and switchCurrentDesign change the in-memory list, the database rows
 * and currentDesign together, and each change of the current design notifies the listeners
 * registered per activity. Design maps property keys to DesignValue objects and converts them to
 * and from JSON through gson, while DefaultProperties lists every known property with its allowed
 * value types and default.
 */
package pridaza.fluce.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.GradientDrawable.Orientation
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.Customizable
import pridaza.fluce.ui.CustomizeDashboardActivity
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.UUID
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser

/**
 * The view-update methods read the design from Fluce.designHandler.currentDesign, not from this
 * instance's field, so they apply whatever design the globally stored handler holds.
 */
class FluceDesignHandler{

    var currentDashboard: CustomizeDashboardActivity? = null

    /**
     * Holds the three built-ins first, then the cached designs in the name order loadCache reads
     * them. addToCache removes an entry and appends its replacement at the end, so after edits the
     * list is no longer sorted by name.
     */
    val designs: ArrayList<Design> = ArrayList()
    /**
     * Null only until initialize() ends; from then on it is never set back to null, and it falls
     * back to whiteDesign when nothing is stored or the stored design is gone.
     */
    var currentDesign: Design? = null

    /**
     * createDefaultDesign builds the white design from these descriptions, so this property must
     * be initialized before initialize() runs; the property initializer guarantees that.
     */
    val defaultProperties = DefaultProperties()

    /**
     * Keyed by the activity's toString(), so each activity holds at most one listener and
     * registering again for the same activity replaces the old one.
     */
    private val updateListeners: HashMap<String , () -> Unit> = HashMap()

    /**
     * Reading any of these three before initialize() throws UninitializedPropertyAccessException.
     * This matters most for whiteDesign, which removeCurrentDesign and initialize use as the
     * fallback.
     */
    lateinit var whiteDesign: Design
    lateinit var blackDesign: Design
    lateinit var twitterDesign: Design

    /**
     * The order of steps matters. The built-ins must be in the list before loadCache runs, because
     * the stored settings identifier may name a built-in such as "black". Each call appends the
     * built-ins and the cached designs again, so the list grows by one full set every time this
     * runs.
     */
    fun initialize(){

        whiteDesign = createDefaultDesign()
        blackDesign = createBlackDesign()
        twitterDesign = createTwitterDesign()

        designs.addAll(arrayListOf(whiteDesign, blackDesign, twitterDesign))

        // The table has no primary key and stores every column as text; created and lastModified
        // hold epoch milliseconds as strings. Because nothing enforces unique identifiers,
        // addToCache deletes a row before it inserts the new one.
        Fluce.storageHandler.database.execSQL("CREATE TABLE IF NOT EXISTS designs (identifier VARCHAR(100) NOT NULL, name VARCHAR(100) NOT NULL, creator VARCHAR(100), created VARCHAR(200) NOT NULL, lastModified VARCHAR(100), json LONGTEXT NOT NULL)")

        loadCache()

        // This catches both cases: no settings row exists, or the stored identifier matches no
        // design, in which case findLast returned null.
        if(currentDesign == null)
            currentDesign = whiteDesign
    }

    fun addUpdateListener(appCompatActivity: AppCompatActivity, listener: () -> Unit){
        updateListeners[appCompatActivity.toString()] = listener
    }

    /**
     * The map keeps a listener until this is called, so an activity that never unregisters keeps
     * being called on every design switch.
     */
    fun removeUpdateListener(appCompatActivity: AppCompatActivity){
        updateListeners.remove(appCompatActivity.toString())
    }

    /**
     * HashMap iteration is fail-fast, so a listener that adds or removes listeners while it runs
     * throws ConcurrentModificationException.
     */
    private fun broadcastUpdateListener(){
        for(listener in updateListeners.values)
            listener()
    }

    /**
     * Works in two independent phases, each with its own try: first it appends every readable
     * cached design, then it selects the current design by the identifier stored in settings. If
     * the first phase fails, the second can still select a built-in.
     */
    private fun loadCache(){
        try {
            // Columns are read by index in the order of the CREATE TABLE statement: 0 identifier,
            // 1 name, 2 creator, 3 created, 4 lastModified, 5 json.
            val cursor = Fluce.storageHandler.database.rawQuery("SELECT * FROM designs ORDER BY name ASC", null)
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast){
                    // A row that fails to decode or parse is skipped on its own, so one corrupt
                    // row does not stop the rows after it from loading.
                    try{
                        val identifier = cursor.getString(0)
                        // addToCache stores name, creator and json URL-encoded, so all three are
                        // decoded here with the same charset.
                        val name = URLDecoder.decode(cursor.getString(1), "utf-8")
                        val creator = URLDecoder.decode(cursor.getString(2), "utf-8")
                        // created and lastModified are epoch-millisecond strings written by
                        // addToCache; a non-numeric value throws and the row is skipped.
                        val created = Date(cursor.getString(3).toLong())
                        val lastModified = Date(cursor.getString(4).toLong())

                        // The stored object maps each key to a gson string, not to a nested
                        // object, so initializeFromJSON takes its string branch for these rows.
                        val json = JSONParser().parse(URLDecoder.decode(cursor.getString(5), "utf-8")) as JSONObject

                        // The constructor leaves unique at false, so cached designs stay
                        // replaceable and deletable. The random identifier from the constructor is
                        // overwritten with the stored one before the properties are parsed.
                        val design = Design(name, creator).apply {
                            this.identifier = identifier
                            this.created = created
                            this.lastModified = lastModified
                            initializeFromJSON(json)
                        }

                        designs.add(design)
                    }catch (e: Exception){
                    }
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }catch (e: Exception){
            println("[Error] Failed to load from cache for design handler")
        }
        try{
            // Reads the single row that switchCurrentDesign writes; column 1 is read as the
            // identifier that switchCurrentDesign inserts.
            val cursor = Fluce.storageHandler.database.rawQuery("SELECT * FROM settings WHERE skey='design'", null)
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast){
                    try{
                        val identifier = cursor.getString(1)

                        // Searches built-ins and cached designs alike. If several designs share an
                        // identifier, the last one in the list wins. A missing match yields null,
                        // which initialize replaces with whiteDesign.
                        currentDesign = designs.findLast {
                            it.identifier == identifier
                        }

                        cursor.moveToNext()
                    }catch (e: Exception){
                    }
                }
            }
            cursor.close()
        }catch (e: Exception){
        }
    }

    /**
     * android.R.id.content is the container that holds the activity's own layout, so the whole
     * visible layout gets the design. Nothing happens if there is no current design.
     */
    fun updateActivity(activity: AppCompatActivity){

        val design = Fluce.designHandler.currentDesign
        
        if(design != null){
            val view = activity.findViewById<ViewGroup>(android.R.id.content)
            performLoop(design, view)
        }
    }

    /**
     * Applies the given design, which need not be currentDesign and need not be in the designs
     * list.
     */
    fun updateViewGroup(viewGroup: ViewGroup, design: Design){
        performLoop(design, viewGroup)
    }

    fun updateViewGroup(viewGroup: ViewGroup){

        val design = Fluce.designHandler.currentDesign
        
        if(design != null){
            performLoop(design, viewGroup)
        }
    }

    /**
     * Only app_background affects the dialog, and only that value's color field is used. A value
     * of type BACKGROUND_GRADIENT is still drawn with its solid color, never with gradientColors.
     */
    fun updateDialog(dialog: AlertDialog){

        val design = Fluce.designHandler.currentDesign
        
        if(design != null){

            if (design.designProperties.containsKey("app_background")){
                dialog.window!!.setBackgroundDrawable(ColorDrawable(((Fluce.designHandler.currentDesign!!.designProperties["app_background"]) as DesignValue).color))
            }

        }
    }

    // Applies the design to every Customizable view in the hierarchy; a key may name several properties separated by "|"
    fun performLoop(design: Design, viewGroup: ViewGroup){
        // Visits only the direct children here; the recursion below reaches deeper levels
        // depth-first.
        for(i in 0 until viewGroup.childCount){
            val child = viewGroup.getChildAt(i)
            if(child is Customizable){
                val customize = child
                if(customize.key.isNotEmpty()){
                    // For example, the key "app_background|primary_text_color" leads to two
                    // lookups. Each part found in the design is passed to handleDesignUpdate in
                    // key order, and parts the design lacks are skipped silently.
                    customize.key.split("|").forEach {
                        if(design.designProperties.containsKey(it)){
                            customize.handleDesignUpdate(design.designProperties[it]!!)
                        }
                    }
                }}
            // The recursive call ends by checking the child group itself against the design, the
            // same way the root group is checked below.
            if(child is ViewGroup){
                performLoop(design, child)
            }
        }
        // Runs after all descendants, so the group passed in is also updated when it is itself
        // Customizable, and this happens after its children.
        if(viewGroup is Customizable){
            val customize = viewGroup
            if(customize.key.isNotEmpty()){
                customize.key.split("|").forEach {
                    if(design.designProperties.containsKey(it)){
                        customize.handleDesignUpdate(design.designProperties[it]!!)
                    }
                }
            }}
    }

    /**
     * Built-in designs are never written to the table; they are rebuilt by initialize on every
     * start.
     */
    fun addToCache(design: Design){
        if(design.unique) return

        // A copy of a built-in design gets its own identifier, so the built-in stays in the list.
        if(designs.any { it.unique && it.identifier == design.identifier })
            design.identifier = UUID.randomUUID().toString()

        // Drops any in-memory design with the same identifier, including the one being saved, so
        // the list holds one entry per saved identifier; the new entry goes to the end.
        designs.removeAll {
            it.identifier == design.identifier
        }

        designs.add(design)

        val identifier = design.identifier
        // Encoding here matches the decoding in loadCache; created and lastModified are stored as
        // the design's current values and are not updated by this method.
        val name = URLEncoder.encode(design.name, "utf-8")
        val creator = URLEncoder.encode(design.creator, "utf-8")
        val created = design.created.time.toString()
        val lastModified = design.lastModified.time.toString()
        // toJSONObject stores each value as a gson string, so this column holds encoded JSON whose
        // values are themselves JSON text.
        val json = URLEncoder.encode(design.toJSONObject().toJSONString(), "utf-8")

        // Delete followed by insert acts as a replace, because the table has no key to make an
        // insert overwrite an existing row.
        Fluce.storageHandler.database.execSQL("DELETE FROM designs WHERE identifier=?", arrayOf(identifier))
        Fluce.storageHandler.database.execSQL("INSERT INTO designs (identifier, name, creator, created, lastModified, json) VALUES (?, ?, ?, ?, ?, ?)", arrayOf(identifier, name, creator, created, lastModified, json))
    }

    /**
     * Built-in designs stay in the list even if their identifier is passed, but the table rows and
     * the current selection are still cleared for any identifier.
     */
    fun deleteFromCache(identifier: String){
        designs.removeAll {
            it.identifier == identifier && !it.unique
        }

        if(currentDesign != null){
            // If the deleted design is the current one, the selection falls back to whiteDesign
            // and the listeners run before the table row is removed.
            if(currentDesign!!.identifier == identifier){
                removeCurrentDesign()
            }
        }

        Fluce.storageHandler.database.execSQL("DELETE FROM designs WHERE identifier=?", arrayOf(identifier))
    }

    /**
     * Only the identifier is persisted. At the next start loadCache can restore the design only if
     * it is a built-in or was saved through addToCache; otherwise the lookup returns null and
     * whiteDesign is used. Views are not updated here; registered listeners must reapply the
     * design.
     */
    fun switchCurrentDesign(design: Design){
        // The settings table holds at most one "design" row, so the old row is removed before the
        // new one is inserted.
        Fluce.storageHandler.database.execSQL("DELETE FROM settings WHERE skey='design'")
        Fluce.storageHandler.database.execSQL("INSERT INTO settings (skey,svalue) VALUES ('design',?)", arrayOf(design.identifier))

        currentDesign = design

        broadcastUpdateListener()
    }

    /**
     * Clears the stored choice, so the next start also falls back to whiteDesign, then notifies
     * listeners so open activities can reapply the design.
     */
    private fun removeCurrentDesign(){
        Fluce.storageHandler.database.execSQL("DELETE FROM settings WHERE skey='design'")

        currentDesign = whiteDesign

        broadcastUpdateListener()
    }

    /**
     * Builds one property per description in every category. The map receives the same DesignValue
     * objects that defaultProperties holds, not copies, so changing a value of this design in
     * place also changes the default it came from.
     */
    fun createDefaultDesign(): Design{
        return Design("Default White", "ExampleApps", true).apply {
            identifier = "default"
            for (descriptions in defaultProperties.descriptions.values) {
                for (description in descriptions) {
                    designProperties[description.key] = description.defaultDesignValue
                }
            }
        }
    }

    /**
     * Each entry maps a property key to an object whose fields match DesignValue (color,
     * designValueType, gradientColors, gradientOrientation, key); the enum fields are written by
     * constant name so gson can read them back.
     */
    private val blackDesignJSON = "{\"chat_bubble_own\":{\"color\":-1180452,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_bubble_own\"},\"toolbar_background\":{\"color\":-14273992,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14273992],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_background\"},\"toolbar_primary_text_color\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_primary_text_color\"},\"toolbar_icon_color\":{\"color\":-1249295,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-1249295],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_icon_color\"},\"separator_color\":{\"color\":-12232092,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-12232092],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"separator_color\"},\"chat_text_own\":{\"color\":-16051961,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_text_own\"},\"chat_text_pending\":{\"color\":-16051961,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_text_pending\"},\"app_background\":{\"color\":-13154481,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-13154481],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"app_background\"},\"chat_text_other\":{\"color\":-16051961,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_text_other\"},\"chat_bubble_other\":{\"color\":-131586,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_bubble_other\"},\"status_bar\":{\"color\":-14273992,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14273992],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"status_bar\"},\"bottom_bar_icon_color_active\":{\"color\":-1,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-1],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_icon_color_active\"},\"toolbar_secondary_text_color\":{\"color\":-1249295,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1249295],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_secondary_text_color\"},\"action_icon_color\":{\"color\":-1249295,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-1249295],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"action_icon_color\"},\"bottom_bar_notification_dot\":{\"color\":-14835214,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_notification_dot\"},\"primary_text_color\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"primary_text_color\"},\"hint_color\":{\"color\":-3155748,\"designValueType\":\"HINT_COLOR\",\"gradientColors\":[-3155748],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"hint_color\"},\"chat_bubble_pending\":{\"color\":-1180452,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_bubble_pending\"},\"bottom_bar_background\":{\"color\":-14273992,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14273992],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_background\"},\"bottom_bar_icon_color_inactive\":{\"color\":-11243910,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-11243910],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_icon_color_inactive\"},\"chat_background\":{\"color\":-13154481,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-13154481],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_background\"},\"secondary_text_color\":{\"color\":-1249295,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1249295],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"secondary_text_color\"},\"navigation_bar\":{\"color\":-14273992,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14273992],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"navigation_bar\"}}"

    /**
     * Marked unique with the fixed identifier "black", so addToCache never stores it and a stored
     * settings value of "black" selects it again at start.
     */
    private fun createBlackDesign(): Design{
        val designJSON = JSONParser().parse(blackDesignJSON) as JSONObject
        return Design("Material Black", "ExampleApps", true, "black", designJSON)
    }

    /**
     * Same structure as blackDesignJSON and parsed the same way, through the JSONObject branch of
     * initializeFromJSON.
     */
    private val twitterDesignJSON = "{\"toolbar_background\":{\"color\":-14404537,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14404537],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_background\"},\"chat_bubble_own\":{\"color\":-14835214,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14835214],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_bubble_own\"},\"toolbar_primary_text_color\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_primary_text_color\"},\"toolbar_icon_color\":{\"color\":-1,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_icon_color\"},\"separator_color\":{\"color\":-16777216,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-16777216],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"separator_color\"},\"chat_text_own\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_text_own\"},\"chat_text_pending\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_text_pending\"},\"app_background\":{\"color\":-14997450,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14997450],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"app_background\"},\"chat_text_other\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_text_other\"},\"bottom_bar_icon_color_active\":{\"color\":-14835214,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_icon_color_active\"},\"status_bar\":{\"color\":-14404537,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14404537],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"status_bar\"},\"chat_bubble_other\":{\"color\":-12757914,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-12757914],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_bubble_other\"},\"toolbar_secondary_text_color\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"toolbar_secondary_text_color\"},\"action_icon_color\":{\"color\":-7824986,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-7824986],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"action_icon_color\"},\"bottom_bar_notification_dot\":{\"color\":-14835214,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-14902577,-14962018],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_notification_dot\"},\"primary_text_color\":{\"color\":-1,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-1],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"primary_text_color\"},\"hint_color\":{\"color\":-7824986,\"designValueType\":\"HINT_COLOR\",\"gradientColors\":[-7824986],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"hint_color\"},\"chat_bubble_pending\":{\"color\":-14835214,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14835214],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_bubble_pending\"},\"bottom_bar_background\":{\"color\":-14404537,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14404537],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_background\"},\"bottom_bar_icon_color_inactive\":{\"color\":-7824986,\"designValueType\":\"TINT_COLOR\",\"gradientColors\":[-7824986],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"bottom_bar_icon_color_inactive\"},\"chat_background\":{\"color\":-14997450,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14997450],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"chat_background\"},\"secondary_text_color\":{\"color\":-7824986,\"designValueType\":\"TEXT_COLOR\",\"gradientColors\":[-7824986],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"secondary_text_color\"},\"navigation_bar\":{\"color\":-14404537,\"designValueType\":\"BACKGROUND_COLOR\",\"gradientColors\":[-14404537],\"gradientOrientation\":\"LEFT_RIGHT\",\"key\":\"navigation_bar\"}}"

    /**
     * Marked unique with the fixed identifier "twitter", which is what a stored settings row must
     * contain to select twitterDesign at start.
     */
    private fun createTwitterDesign(): Design{
        val designJSON = JSONParser().parse(twitterDesignJSON) as JSONObject
        return Design("Twitter", "ExampleApps", true, "twitter", designJSON)
    }

    /**
     * Groups the property descriptions in DefaultProperties; each category carries a display title
     * and a drawable resource for its icon.
     */
    enum class DesignCategories(val title: String, val icon: Int) {
        MAIN("Main", R.drawable.home),
        TWEET("Tweet", R.drawable.new_tweet),
        DIRECT_MESSAGE_CHAT("Direct Message", R.drawable.direct_message);
    }

    /**
     * A named set of DesignValues keyed by property key; these keys are the ones Customizable
     * views list in their "|"-separated key.
     */
    class Design {

        var name: String
        var creator: String
        /**
         * The random default holds only for new designs; built-ins, loadCache and clone all
         * overwrite it.
         */
        var identifier: String = UUID.randomUUID().toString()
        var created = Date()
        var lastModified = Date()
        /**
         * Marks built-in designs: addToCache refuses to store them, and deleteFromCache leaves
         * them in the list.
         */
        var unique = false

        val designProperties: HashMap<String, DesignValue> = HashMap()

        constructor(name: String, creator: String, unique: Boolean = false){
            this.name = name
            this.creator = creator
            this.unique = unique
        }

        /**
         * unique has a default but comes before parameters without one, so callers must pass it
         * positionally, as the built-in factories do.
         */
        constructor(name: String, creator: String, unique: Boolean = false, identifier: String, designProperties: JSONObject): this(name, creator, unique){
            this.identifier = identifier

            initializeFromJSON(designProperties)
        }

        /**
         * Adds to the existing map and overwrites keys that appear in the JSON; keys absent from
         * the JSON keep their current values.
         */
        fun initializeFromJSON(jsonObject: JSONObject){
            for(key in jsonObject.keys){
                val stringValue = key as String
                // Accepts two shapes: built-in JSON gives a nested JSONObject, which is serialized
                // back to text first, while JSON produced by toJSONObject gives a string. Any
                // other value type throws ClassCastException and stops the parse.
                val value = Fluce.gson.fromJson<DesignValue>(when (val rawValue = jsonObject[key]) {
                    is JSONObject -> {
                        rawValue.toJSONString()
                    }
                    else -> rawValue as String
                }, DesignValue::class.java)
                designProperties[stringValue] = value
            }
        }

        /**
         * Each value becomes a gson string rather than a nested object, so the result round-trips
         * only through the string branch of initializeFromJSON.
         */
        fun toJSONObject(): JSONObject{
            val json = JSONObject()
            for(key in designProperties.keys){
                json[key] = Fluce.gson.toJson(designProperties[key]!!)
            }

            return json
        }


        /**
         * The copy keeps the identifier and lastModified but gets a new created date and unique
         * set to false, and it shares the same DesignValue objects with the original. When a copy
         * of a built-in is saved, addToCache sees its identifier on a unique design and gives it a
         * new one.
         */
        fun clone(): Design{
            val design = Design(name, creator)
            design.lastModified = lastModified
            design.identifier = identifier
            design.designProperties.putAll(designProperties)
            return design
        }
    }

    /**
     * availableDesignValueTypes lists the types a property may take, and defaultDesignValue is the
     * value createDefaultDesign puts into the white design.
     */
    class DesignPropertyDescription(val key: String , val title: String, val translation: Int , val availableDesignValueTypes: ArrayList<DesignValue.DesignValueType>, val defaultDesignValue: DesignValue)

    /**
     * Which fields take effect depends on designValueType: color for the solid and tint types, and
     * gradientColors with gradientOrientation for BACKGROUND_GRADIENT. Every field is still kept
     * and serialized either way.
     */
    class DesignValue {
        var key: String
        var designValueType: DesignValueType
        var color: Int
        var gradientColors: IntArray
        /**
         * Gson writes this enum and designValueType by constant name, as in the built-in JSON, so
         * renaming a constant stops stored designs that use the old name from loading.
         */
        var gradientOrientation: Orientation

        /**
         * A no-argument constructor lets gson create instances through it, so a field missing from
         * the JSON keeps the default set here.
         */
        constructor(){
            key = ""
            designValueType = DesignValueType.NONE
            color = Color.BLACK
            gradientColors = intArrayOf(Color.parseColor("#1c9acf"), Color.parseColor("#1bb29e"))
            gradientOrientation = Orientation.LEFT_RIGHT
        }

        /**
         * A value made with only a key is BACKGROUND_COLOR with the default black color.
         */
        constructor(key: String): this(){
            this.key = key
            designValueType = DesignValueType.BACKGROUND_COLOR
        }

        constructor(key: String, color: Int): this(){
            this.key = key
            designValueType = DesignValueType.BACKGROUND_COLOR
            this.color = color
        }

        constructor(key: String, color: Int, designValueType: DesignValueType): this(){
            this.key = key
            this.designValueType = designValueType
            this.color = color
        }

        /**
         * Sets the type to BACKGROUND_GRADIENT and keeps the default black color, which the
         * gradient preview does not use.
         */
        constructor(key: String, gradientOrientation: Orientation, gradientColors: IntArray): this(){
            this.key = key
            designValueType = DesignValueType.BACKGROUND_GRADIENT
            this.gradientOrientation = gradientOrientation
            this.gradientColors = gradientColors
        }

        /**
         * Changes this instance in place, so every map or view that holds it sees the new values.
         * The gradientColors array is shared with the source, not copied.
         */
        fun adapt(designValue: DesignValue){
            key = designValue.key
            designValueType = designValue.designValueType
            color = designValue.color
            gradientOrientation = designValue.gradientOrientation
            gradientColors = designValue.gradientColors
        }

        /**
         * Returns a small oval swatch with a 1-pixel stroke in R.color.staticColor. Every branch
         * reads gradientColors, so an empty array throws NoSuchElementException from first().
         */
        fun getPreviewDrawable(context: Context): Drawable{
            return when(designValueType){
                DesignValueType.BACKGROUND_COLOR -> {
                    // The two-color array only satisfies the constructor; setColor then replaces
                    // it with the solid color, so the swatch shows color and no gradient.
                    GradientDrawable(gradientOrientation, intArrayOf(gradientColors.first(),gradientColors.first())).apply {
                        setColor(color)
                        shape = GradientDrawable.OVAL
                        setStroke(1 , ContextCompat.getColor(context, R.color.staticColor))
                    }
                }
                DesignValueType.BACKGROUND_GRADIENT -> {
                    // Uses the whole gradientColors array in gradientOrientation; color is ignored
                    // here.
                    GradientDrawable(gradientOrientation, gradientColors).apply {
                        shape = GradientDrawable.OVAL
                        setStroke(1 , ContextCompat.getColor(context, R.color.staticColor))
                    }
                }
                else -> {
                    // Text, hint, tint and NONE values are all previewed as a solid swatch of
                    // color, the same as BACKGROUND_COLOR.
                    GradientDrawable(gradientOrientation, intArrayOf(gradientColors.first(),gradientColors.first())).apply {
                        setColor(color)
                        shape = GradientDrawable.OVAL
                        setStroke(1 , ContextCompat.getColor(context, R.color.staticColor))
                    }
                }
            }
        }

        /**
         * The gradient constructor first sets the type to BACKGROUND_GRADIENT, so the apply block
         * restores the original type and color. The gradientColors array is shared with the
         * original, so changing its elements affects both.
         */
        fun clone(): DesignValue{
            return DesignValue(
                key,
                gradientOrientation,
                gradientColors
            ).apply {
                designValueType = this@DesignValue.designValueType
                color = this@DesignValue.color
            }
        }

        /**
         * title is a fixed label and translation is a string resource for the same type.
         */
        enum class DesignValueType(val title: String, val translation: Int){
            NONE("None", R.string.customize_type_none),
            BACKGROUND_COLOR("Background Color", R.string.customize_type_background_color),
            BACKGROUND_GRADIENT("Background Gradient", R.string.customize_type_background_gradient),
            TEXT_COLOR("Text Color", R.string.customize_type_text_color),
            HINT_COLOR("Hint Color", R.string.customize_type_hint_color),
            TINT_COLOR("Icon Color", R.string.customize_type_tint_color);
        }
    }

    /**
     * One DesignPropertyDescription per customizable key, grouped by category.
     */
    class DefaultProperties{
        /**
         * mapOf keeps insertion order, so iteration runs MAIN, TWEET, DIRECT_MESSAGE_CHAT. TWEET
         * has no descriptions yet, so it adds no properties to the white design.
         */
        val descriptions = mapOf(
            Pair(DesignCategories.MAIN, arrayListOf(
                DesignPropertyDescription(
                    "app_background",
                    "App Background",
                    R.string.customize_description_app_background,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR,
                        DesignValue.DesignValueType.BACKGROUND_GRADIENT
                    ),
                    DesignValue(
                        "app_background",
                        Color.parseColor("#ffffff")
                    )
                ),
                DesignPropertyDescription(
                    "primary_text_color",
                    "Primary Text Color",
                    R.string.customize_description_primary_text_color,
                    arrayListOf(
                        DesignValue.DesignValueType.TEXT_COLOR
                    ),
                    DesignValue(
                        "primary_text_color",
                        Color.parseColor("#000000"),
                        DesignValue.DesignValueType.TEXT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "secondary_text_color",
                    "Secondary Text Color",
                    R.string.customize_description_secondary_text_color,
                    arrayListOf(
                        DesignValue.DesignValueType.TEXT_COLOR
                    ),
                    DesignValue(
                        "secondary_text_color",
                        Color.parseColor("#292929"),
                        DesignValue.DesignValueType.TEXT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "hint_color",
                    "Hint Color",
                    R.string.customize_description_hint_color,
                    arrayListOf(
                        DesignValue.DesignValueType.HINT_COLOR
                    ),
                    DesignValue(
                        "hint_color",
                        Color.parseColor("#484848"),
                        DesignValue.DesignValueType.HINT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "status_bar",
                    "Statusbar Color",
                    R.string.customize_description_status_bar,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR,
                        DesignValue.DesignValueType.BACKGROUND_GRADIENT
                    ),
                    DesignValue(
                        "status_bar",
                        Orientation.LEFT_RIGHT,
                        intArrayOf(
                            Color.parseColor("#1c9acf"),
                            Color.parseColor("#1bb29e")
                        )
                    )
                ),
                DesignPropertyDescription(
                    "toolbar_background",
                    "Toolbar Background",
                    R.string.customize_description_toolbar_background,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR,
                        DesignValue.DesignValueType.BACKGROUND_GRADIENT
                    ),
                    DesignValue(
                        "toolbar_background",
                        Orientation.LEFT_RIGHT,
                        intArrayOf(
                            Color.parseColor("#1c9acf"),
                            Color.parseColor("#1bb29e")
                        )
                    )
                ),
                DesignPropertyDescription(
                    "toolbar_primary_text_color",
                    "Toolbar Primary Text Color",
                    R.string.customize_description_toolbar_primary_text_color,
                    arrayListOf(
                        DesignValue.DesignValueType.TEXT_COLOR
                    ),
                    DesignValue(
                        "toolbar_primary_text_color",
                        Color.parseColor("#ffffff"),
                        DesignValue.DesignValueType.TEXT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "toolbar_secondary_text_color",
                    "Toolbar Secondary Text Color",
                    R.string.customize_description_toolbar_secondary_text_color,
                    arrayListOf(
                        DesignValue.DesignValueType.TEXT_COLOR
                    ),
                    DesignValue(
                        "toolbar_secondary_text_color",
                        Color.parseColor("#ffffff"),
                        DesignValue.DesignValueType.TEXT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "toolbar_icon_color",
                    "Toolbar Icon Color",
                    R.string.customize_description_toolbar_icon_color,
                    arrayListOf(
                        DesignValue.DesignValueType.TINT_COLOR
                    ),
                    DesignValue(
                        "toolbar_icon_color",
                        Color.parseColor("#ffffff"),
                        DesignValue.DesignValueType.TINT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "bottom_bar_background",
                    "Bottombar Background",
                    R.string.customize_description_bottom_bar_background,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR,
                        DesignValue.DesignValueType.BACKGROUND_GRADIENT
                    ),
                    DesignValue(
                        "bottom_bar_background",
                        Color.parseColor("#ffffff"),
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "bottom_bar_icon_color_inactive",
                    "Bottombar Icon Color (Inactive)",
                    R.string.customize_description_bottom_bar_icon_color_inactive,
                    arrayListOf(
                        DesignValue.DesignValueType.TINT_COLOR
                    ),
                    DesignValue(
                        "bottom_bar_icon_color_inactive",
                        Color.parseColor("#808080"),
                        DesignValue.DesignValueType.TINT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "bottom_bar_icon_color_active",
                    "Bottombar Icon Color (Active)",
                    R.string.customize_description_bottom_bar_icon_color_active,
                    arrayListOf(
                        DesignValue.DesignValueType.TINT_COLOR
                    ),
                    DesignValue(
                        "bottom_bar_icon_color_active",
                        Color.parseColor("#1da1f2"),
                        DesignValue.DesignValueType.TINT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "bottom_bar_notification_dot",
                    "Bottombar Notification Dot Color",
                    R.string.customize_description_bottom_bar_notification_dot_color,
                    arrayListOf(
                        DesignValue.DesignValueType.TINT_COLOR
                    ),
                    DesignValue(
                        "bottom_bar_notification_dot",
                        Color.parseColor("#1da1f2"),
                        DesignValue.DesignValueType.TINT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "separator_color",
                    "Separator Color",
                    R.string.customize_description_separator_color,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR,
                        DesignValue.DesignValueType.BACKGROUND_GRADIENT
                    ),
                    DesignValue(
                        "separator_color",
                        Color.parseColor("#eaeaea"),
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "action_icon_color",
                    "Action Icon Color",
                    R.string.customize_description_action_icon_color,
                    arrayListOf(
                        DesignValue.DesignValueType.TINT_COLOR
                    ),
                    DesignValue(
                        "action_icon_color",
                        Color.parseColor("#808080"),
                        DesignValue.DesignValueType.TINT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "navigation_bar",
                    "Navigationbar Color",
                    R.string.customize_description_navigation_bar,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    ),
                    DesignValue(
                        "navigation_bar",
                        Color.parseColor("#ffffff"),
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    )
                )
            )),

            Pair(DesignCategories.TWEET, arrayListOf<DesignPropertyDescription>(

            )),

            Pair(DesignCategories.DIRECT_MESSAGE_CHAT, arrayListOf(
                DesignPropertyDescription(
                    "chat_background",
                    "Chat Background",
                    R.string.customize_description_chat_background,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR,
                        DesignValue.DesignValueType.BACKGROUND_GRADIENT
                    ),
                    DesignValue(
                        "chat_background",
                        Color.parseColor("#cdd6db"),
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "chat_bubble_own",
                    "Own Chat Bubble Color",
                    R.string.customize_description_chat_bubble_own,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    ),
                    DesignValue(
                        "chat_bubble_own",
                        Color.parseColor("#edfcdc"),
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "chat_bubble_other",
                    "Other Chat Bubble Color",
                    R.string.customize_description_chat_bubble_other,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    ),
                    DesignValue(
                        "chat_bubble_other",
                        Color.parseColor("#fdfdfe"),
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "chat_bubble_pending",
                    "Pending Chat Bubble Color",
                    R.string.customize_description_chat_bubble_pending,
                    arrayListOf(
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    ),
                    DesignValue(
                        "chat_bubble_pending",
                        Color.parseColor("#edfcdc"),
                        DesignValue.DesignValueType.BACKGROUND_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "chat_text_own",
                    "Own Chat Text Color",
                    R.string.customize_description_chat_text_own,
                    arrayListOf(
                        DesignValue.DesignValueType.TEXT_COLOR
                    ),
                    DesignValue(
                        "chat_text_own",
                        Color.parseColor("#0b1107"),
                        DesignValue.DesignValueType.TEXT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "chat_text_other",
                    "Other Chat Text Color",
                    R.string.customize_description_chat_text_other,
                    arrayListOf(
                        DesignValue.DesignValueType.TEXT_COLOR
                    ),
                    DesignValue(
                        "chat_text_other",
                        Color.parseColor("#0b1107"),
                        DesignValue.DesignValueType.TEXT_COLOR
                    )
                ),
                DesignPropertyDescription(
                    "chat_text_pending",
                    "Pending Chat Text Color",
                    R.string.customize_description_chat_text_pending,
                    arrayListOf(
                        DesignValue.DesignValueType.TEXT_COLOR
                    ),
                    DesignValue(
                        "chat_text_pending",
                        Color.parseColor("#0b1107"),
                        DesignValue.DesignValueType.TEXT_COLOR
                    )
                )
            ))
        )
    }

}
