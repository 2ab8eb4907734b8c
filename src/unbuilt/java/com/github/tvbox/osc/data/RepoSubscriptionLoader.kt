/*
 * Loads repository subscription lines via fetchAndParse(null), returning an empty list unless the
 * result is a RepoSubscription with lines.
 */
package com.github.tvbox.osc.data

import androidx.base.RepoSubscription
import androidx.base.SubscriptionLine

open class RepoSubscriptionLoader {

    @Throws(Exception::class)
    suspend fun fetchLines(): List<SubscriptionLine> {
        val result = fetchAndParse(null)
        val u: RepoSubscription? = result as? RepoSubscription
        return u?.lines ?: emptyList()
    }
}
