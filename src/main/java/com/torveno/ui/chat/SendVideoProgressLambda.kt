/*
 * Callback that forwards upload percentages to the adapter on the UI thread, keyed by the local
 * message id.
 */
package com.torveno.ui.chat

internal class SendVideoProgressLambda(
    private val activity: ChatActivity,
    private val localId: Long
) : (Int) -> Unit {
        override fun invoke(pct: Int) {
            activity.runOnUiThread {
                activity.adapter.updateUploadProgress(localId, pct)
            }
        }
}
