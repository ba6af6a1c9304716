/*
 * Drives the user search in the share-via-direct-message dialog from text edits. Each non-empty
 * change cancels the previous search and starts a UserSearchTask in the background. The new Future
 * goes into the shared request reference, so the next edit can stop this search in turn.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync

class TweetSearchWatcher(
        val tweetActivity: TweetActivity,
        val request: Ref.ObjectRef<Future<Unit>?>,
        val shareViaDirectMessageDialog: ViewGroup,
        val sendDirectMessage: DirectMessageSender,
        val dialog: AlertDialog
) : TextWatcher {

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val query = s.toString()
        if (query.length > 0) {
            // Cancelling a finished Future has no effect, and a null reference skips the call.
            request.element?.cancel(true)
            request.element =
                doAsync(exceptionHandler = null,
                        task = UserSearchTask(this, query))
        } else {
            // Empty text starts no search; it cancels any running search and hides suggestions.
            request.element?.cancel(true)
            tweetActivity.activity.runOnUiThread(SearchSuggestionHider(this))
        }
    }

    /**
     * Only onTextChanged reacts to edits; the other two callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun afterTextChanged(s: Editable?) { }


}
