/*
 * Shows the success toast after a block, filling the block_created string with the author's screen
 * name prefixed by @.
 */
package pridaza.fluce.ui

import android.widget.Toast
import pridaza.fluce.R

internal class TweetActivityBlockUserToast(private val blockUser: TweetActivityBlockUser): Runnable { override fun run() { Toast.makeText(blockUser.tweetActivity.activity, blockUser.tweetActivity.activity.resources.getString(R.string.block_created, "@" + blockUser.tweetActivity.fluceTweet!!.originalUser.screenName), Toast.LENGTH_SHORT).show() }}
