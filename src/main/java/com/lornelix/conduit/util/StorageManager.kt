/*
 * Keeps a short list of HenEvent records in the SDK storage under one key. Each read or write goes
 * through the whole stored HenEventList, so saveEvent appends to it, getEvents reads it and
 * clearEvent resets it to an empty list.
 */
package com.lornelix.conduit.util

import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.IStorage
import com.lornelix.conduit.data.HenEvent
import com.lornelix.conduit.data.HenEventList

object StorageManager {

    private val storage: IStorage by lazy { HenConfigure.getSdkStorage() }

    private var mHenEvent: HenEventList
        get() {
            return storage.get("mHenEvent", HenEventList(), HenEventList::class)
        }
        set(value) {
            storage.put("mHenEvent", value)
        }

    fun saveEvent(eventId: String, timestamp: Long, ext: String) {
        val henEventList = this.mHenEvent.list.toMutableList()
        // The size check runs before the add, so a list of 15 grows to 16, but a list of 16 drops
        // the new event without any signal.
        if (henEventList.size > 15) return
        henEventList.add(HenEvent(eventId, timestamp, ext))
        mHenEvent = HenEventList(henEventList)
    }

    fun getEvents(): List<HenEvent> = mHenEvent.list

    fun clearEvent() {
        mHenEvent = HenEventList()
    }

}
