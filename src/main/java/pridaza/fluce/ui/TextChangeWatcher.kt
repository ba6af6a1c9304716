/*
 * Keeps the new-tweet screen in step with the typed text: every change refreshes the character
 * count and the tweet button, then checks the word before the cursor. A word starting with "@"
 * starts a user lookup in the activity. Any other word cancels the pending lookup and empties the
 * suggestion list.
 */
package pridaza.fluce.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableTextView

class TextChangeWatcher(val activity: NewTweetActivity) : TextWatcher {

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        activity.runOnUiThread {
            activity.textLength = text.length
            val count = activity.findViewById<CustomizableTextView>(R.id.new_tweet_text_characters_count)
            count.text = activity.textLength.toString()
            activity.updateTweetButton()
            val currentWord = activity.getLastWord(text.toString(), activity.findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).selectionStart)
            // A search needs at least one character after "@" and a non-space just before the
            // cursor, so a lone "@" or a cursor right after a space never searches.
            if (currentWord.startsWith("@") && currentWord.length > 1 && text[activity.findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).selectionStart - 1] != ' ') {
                activity.loadUsersByScreenName(currentWord)
            } else {
                if (activity.currentThread != null) {
                    activity.currentThread?.cancel(true)
                }
                activity.findViewById<LinearLayout>(R.id.new_tweet_user_suggestions).removeAllViews()
            }
        }

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

}
