/*
 * Async task body that does nothing, for callers that need a no-op.
 */
package pridaza.fluce.ui

import org.jetbrains.anko.AnkoAsyncContext

internal object TweetActivityEmptyAsyncTask: (AnkoAsyncContext<TweetActivity>) -> Unit { override fun invoke(context: AnkoAsyncContext<TweetActivity>) {} }
