/*
 * Edits an existing list passed in the "list" extra, or creates a new one, and reports the outcome
 * to the caller through the activity result. onCreate fills the form from the passed item and
 * hides the delete control when creating. The delete dialog returns an Intent with "type" set to
 * "delete", and saving an edit returns "update". Saving an edit starts the remote update in the
 * background and finishes at once, while creating finishes on the UI thread only after the background
 * call succeeds; a failed create shows a toast and keeps the screen open.
 * Every exit path calls appendLeaveTransition after finish.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import pridaza.fluce.R
import pridaza.fluce.Fluce
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.utilities.Utils
import pridaza.fluce.views.ListTweetsView
import pridaza.fluce.views.ListsView
import kotlinx.android.synthetic.main.activity_edit_list.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import android.widget.Toast
import twitter4j.TwitterException
import java.io.Serializable

class EditListActivity : AppCompatActivity() {

    val activity = this@EditListActivity
    /**
     * Null means the screen is in create mode; it is assigned only in onCreate from the intent.
     */
    var list: ListsView.ListItem? = null
    var isSaving = false
    var listTweetsView: ListTweetsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_list)
        Utils.prepareView(this, this.edit_list_toolbar, false)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Tapping anywhere on the row flips the switch, with the toggle posted to the switch's own
        // message queue.
        this.edit_list_public_field.setOnClickListener {
            this.edit_list_public.post {
                this.edit_list_public.toggle()
            }
        }

        // Confirming makes no network call here; the only effect is the "delete" result handed
        // back to the caller.
        this.edit_list_public_delete.setOnClickListener {
            AlertDialog.Builder(this).setTitle(resources.getString(R.string.list_action_delete_title))
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        val intent = Intent()
                        intent.putExtra("type", "delete")
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                        appendLeaveTransition(this)
                    }.setNegativeButton(android.R.string.no) {
                        _, _ ->
                    }.show()
        }

        if(intent.hasExtra("list")) {
            list = intent.getSerializableExtra("list") as ListsView.ListItem
            title = getString(R.string.list_action_edit)
            supportActionBar!!.subtitle = list!!.name
            edit_list_name.setText(list!!.name)
            edit_list_description.setText(list!!.description)
            // Any mode other than PUBLIC leaves the switch off.
            edit_list_public.isChecked = list!!.mode == ListsView.ListType.PUBLIC
        } else {
            title = getString(R.string.list_action_new_title)
            edit_list_public_delete.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // In edit mode, an empty field keeps the stored value, so clearing the description
            // sends the old description. In create mode, both fields must be non-empty, otherwise
            // nothing happens and the screen stays open.
            R.id.action_leo -> {
                if(list != null) {
                    if(edit_list_name.text.isNotEmpty())
                        list!!.name = edit_list_name.text.toString()
                    if(edit_list_description.text.isNotEmpty())
                        list!!.description = edit_list_description.text.toString()
                    list!!.mode = if(edit_list_public.isChecked)
                        ListsView.ListType.PUBLIC else ListsView.ListType.PRIVATE
                    // The remote update runs without being awaited, so the "update" result below
                    // carries the locally changed item before the call completes.
                    doAsync {
                        val account = Fluce.accountHandler.currentAccount!!
                        account.twitter.updateUserList(list!!.id, list!!.name, list!!.mode == ListsView.ListType.PUBLIC, list!!.description)
                    }
                    val intent = Intent()
                    intent.putExtra("type", "update")
                    intent.putExtra("list", list as Serializable?)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    appendLeaveTransition(this)
                } else if(edit_list_name.text.isNotEmpty() && edit_list_description.text.isNotEmpty()) {
                    // Name, description and mode are read from the views on the main thread before
                    // the background block uses them.
                    val name = edit_list_name.text.toString()
                    val description = edit_list_description.text.toString()
                    val mode = if(edit_list_public.isChecked)
                        ListsView.ListType.PUBLIC else ListsView.ListType.PRIVATE
                    doAsync {
                        try {
                            val account = Fluce.accountHandler.currentAccount!!
                            account.twitter.createUserList(name, mode == ListsView.ListType.PUBLIC, description)
                            uiThread {
                                setResult(Activity.RESULT_OK, Intent())
                                finish()
                                appendLeaveTransition(this@EditListActivity)
                            }
                        } catch (e: TwitterException) {
                            uiThread { Toast.makeText(it, getString(R.string.list_action_failed), Toast.LENGTH_SHORT).show() }
                        }
                    }
                }
            }
        }
        // Reached for every item, including after the save branch has run.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.list_edit_options, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The leave transition is applied after the default back handling finishes the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }
}
