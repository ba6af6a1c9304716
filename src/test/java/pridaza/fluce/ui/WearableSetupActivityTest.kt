/*
 * Tests the watch setup reached from the dashboard's settings, using a Robolectric shadow on the
 * wearable data client. The shadow keeps the request the app puts instead of sending it anywhere.
 * The test moves through the setup pages, ticks the signed-in account and the last listed design,
 * and then waits until a request has been recorded. It decodes the request's data as a DataMap and
 * checks the path and the single JSON entry for the account and for the design.
 */
package pridaza.fluce.ui

import android.view.View
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataRequest
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import pridaza.fluce.Fluce
import pridaza.fluce.R
import standin.StandIn
import standin.shared

/** The watch is a device: play-services-wearable 17.1.0's DataClient (its class zzcw) keeps the request the app puts here instead of sending it to one. */
@Implements(className = "com.google.android.gms.wearable.internal.zzcw")
class WatchDataClient {
    companion object { @Volatile var sent: PutDataRequest? = null }
    /**
     * Replaces the client's putDataItem: it records the request and returns a task that is already
     * complete with a null item.
     */
    @Implementation
    fun putDataItem(request: PutDataRequest): Task<DataItem> { sent = request; return Tasks.forResult(null) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WatchDataClient::class], instrumentedPackages = ["com.google.android.gms.wearable"])
class WearableSetupActivityTest {
    @Test
    fun `the watch setup from the settings sends the ticked account and design`() {
        val standIn = StandIn.shared()
        val me = standIn.user("wm" + standIn.nid())
        val phone = signedIn(me)
        phone.openFromDashboard(R.string.action_settings)
        phone.tap(phone.app.getString(R.string.settings_wearable_title))
        phone.until { phone.current is WearableSetupActivity }
        val setup = phone.current as WearableSetupActivity
        val next = setup.findViewById<View>(R.id.ws_continue)
        next.performClick(); phone.settle(300)
        phone.tap("@" + me.screenName)
        next.performClick(); phone.settle(300)
        // The last design in the list is the one picked on the design page and expected in the
        // request.
        val design = Fluce.designHandler.designs.last()
        phone.tap(design.name)
        next.performClick()
        phone.until { WatchDataClient.sent != null }
        val request = WatchDataClient.sent!!
        assertEquals("/fluce-data", request.uri.path)
        // The data bytes hold a DataMap whose "accounts" and "designs" lists each hold JSON
        // strings. Exactly one account and one design must have been sent.
        val data = DataMap.fromByteArray(request.data!!)
        val account = JSONValue.parse(data.getStringArrayList("accounts")!!.single()) as JSONObject
        assertEquals(me.screenName, account["screenName"])
        assertEquals(design.name, (JSONValue.parse(data.getStringArrayList("designs")!!.single()) as JSONObject)["name"])
    }
}
