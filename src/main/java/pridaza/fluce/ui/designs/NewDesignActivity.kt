/*
 * Collects a name for a new design and registers that design before handing off to
 * DesignConfigurationActivity. The design starts from a clone() of the handler's default design.
 * The continue button stamps it with the name, the current account's screen name and the creation
 * time. It then adds the design to the handler's list and cache, and refreshes the dashboard. The
 * activity registers itself as a CustomizableReceiver in onCreate and unregisters in onDestroy, so
 * global updates re-prepare the toolbar only while it exists.
 */
package pridaza.fluce.ui.designs

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Toast
import com.github.clans.fab.FloatingActionButton
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils
import java.util.Date
import java.util.UUID

// Activity for entering basic design informations like the name to create a new design
class NewDesignActivity: AppCompatActivity(), CustomizableReceiver {

    // Define the current design
    var design = Fluce.designHandler.createDefaultDesign().clone().apply { identifier = UUID.randomUUID().toString() }

    /**
     * Called for global updates while the receiver is registered. It re-applies prepareView to the
     * toolbar.
     */
    override fun receiveGlobalUpdate() {

        // Prepare UI
        Utils.prepareView(this, this.findViewById<CustomizableToolbar>(R.id.customize_new_design_toolbar), false)
    }

    /**
     * Unregisters before super.onDestroy so no update reaches a destroyed activity.
     */
    override fun onDestroy() {

        // Remove the receiver
        stopReceiver(this)

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Create the activity
        setContentView(R.layout.activity_customize_new_design)
        // The toolbar is prepared before the action bar is used on the next line.
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.customize_new_design_toolbar), false)

        // Configure the toolbar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Start a receiver
        startReceiver(this)

        // Apply continue button click behavior
        findViewById<FloatingActionButton>(R.id.customize_new_design_continue).setOnClickListener {

            // Get the design name
            val name = findViewById<CustomizableEditText>(R.id.customize_new_design_name)

            // Ensure that the minimum name length is fulfilled
            if(name.text.length < 4)
                // Names shorter than four characters, counting spaces, are rejected: "abc" shows
                // this toast and "abcd" passes.
                Toast.makeText(this, R.string.customize_new_design_name_length_error, Toast.LENGTH_SHORT).show()
            else {
                // Apply design and name and proceed to next screen
                design.name = findViewById<CustomizableEditText>(R.id.customize_new_design_name).text.toString()
                // Throws if no account is signed in.
                design.creator = Fluce.accountHandler.currentAccount!!.screenName
                design.created = Date()

                // Push the design to the design handler
                Fluce.designHandler.designs.add(design)
                // The design is added to both the in-memory list and the cache.
                Fluce.designHandler.addToCache(design)

                // Refresh the designs in the dashboard
                Fluce.designHandler.currentDashboard?.updateDesigns()

                // Now continue to the design configuration screen
                val intent = Intent(this, DesignConfigurationActivity::class.java)
                // Only the identifier is passed; the design was registered with the handler just
                // above.
                intent.putExtra("design", design.identifier)
                startActivity(intent)
                // The enter transition is applied right after startActivity.
                appendEnterTransition(this)

                // Close this activity
                finish()
            }
        }
    }

    /**
     * The up button is routed through onBackPressed so it also gets the leave transition.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle clicks on up button which will close the current activity
        return when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {

        // Leave this activity normally
        super.onBackPressed()
        // The leave transition follows the default back handling.
        appendLeaveTransition(this)
    }
}
