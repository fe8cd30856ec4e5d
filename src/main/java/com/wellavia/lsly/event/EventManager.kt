/*
 * Keeps a list of observers for each event code and delivers each notify to them on the main
 * thread. All three methods lock the same object, so registration and notification never
 * interleave.
 */
package com.wellavia.lsly.event

import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import java.util.LinkedList

/**
 * 说明:事件管理器
 */
object EventManager {

    private val HANDLER = Handler(Looper.getMainLooper())

    private val OBSERVER_ARRAY = SparseArray<LinkedList<Observer>>(16)

    @Synchronized
    fun register(observer: Observer?) {
        if (observer == null) return
        val events = observer.listEvents() ?: return
        for (event in events) {
            var list: LinkedList<Observer>? = OBSERVER_ARRAY.get(event)
            if (list == null) {
                list = LinkedList()
                OBSERVER_ARRAY.put(event, list)
            }
            if (!list.contains(observer)) list.add(observer)
        }
    }

    @Synchronized
    fun unregister(observer: Observer?) {
        if (observer == null) return
        // listEvents is read again here, so it must return the codes it gave at register, or the
        // observer stays in the other lists.
        val events = observer.listEvents() ?: return
        for (event in events) {
            val list = OBSERVER_ARRAY.get(event)
            list?.removeLastOccurrence(observer)
        }
    }

    @Synchronized
    fun notify(event: Int, vararg args: Any?) {
        val list = OBSERVER_ARRAY.get(event)
        // Only the posting is locked; onEvent runs later, so an observer removed after notify
        // still receives that event.
        list?.forEach { observer -> HANDLER.post { observer.onEvent(event, *args) } }
    }

}
