/*
 * Persists the current user's id, creation time and token in the SDK storage from HenConfigure.
 * Each property reads and writes one key directly, returning an empty string or 0 when nothing is
 * stored. canReport uses the stored creation time to allow reporting only during the user's first
 * HttpStorage.userMaxDays days.
 */
package com.lornelix.common.http

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.data.HenUser

object UserStorage {

    private val storage by lazy { HenConfigure.getSdkStorage() }

    var userId: String
        get() = storage.get("mUserId", "")
        set(value) = storage.put("mUserId", value)

    var userCreatedAt: Long
        get() = storage.get("mUserCreatedAt", 0L)
        set(value) = storage.put("mUserCreatedAt", value)

    var token: String
        get() = storage.get("mToken", "")
        set(value) = storage.put("mToken", value)


    /**
     * Overwrites all three keys with the user's values, so no stale id, time or token survives
     * from the previous user.
     */
    fun update(user: HenUser) {
        storage.put("mUserId", user.userId)
        storage.put("mUserCreatedAt", user.userCreatedAt)
        token = user.token
    }

    /**
     * With no creation time (below 1) reporting is always allowed; otherwise only within
     * HttpStorage.userMaxDays days, e.g. 30 days = 2,592,000,000 ms.
     */
    fun canReport(): Boolean {
        if (userCreatedAt < 1) {
            return true
        }
        return System.currentTimeMillis() - userCreatedAt <= HttpStorage.userMaxDays * 86400 * 1000L
    }

}
