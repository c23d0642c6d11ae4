/*
 * Copies or drains a shared collection while holding that collection's own monitor, so writers
 * that synchronize on the same object cannot change it in the middle of the read.
 */
package com.lanvilio.app.util

fun <T> syncMoveContainer(list: MutableList<T>): List<T> {
    val endList = mutableListOf<T>()
    synchronized(list) {
        endList.addAll(list)
        // Copying and clearing under one lock means each item is handed out exactly once.
        list.clear()
    }
    return endList
}

fun <T> Collection<T>.syncToList(): List<T> {
    val endList = mutableListOf<T>()
    synchronized(this) {
        endList.addAll(this)
    }
    return endList
}

fun <T> Collection<T>.syncIsNotEmpty(): Boolean {
    synchronized(this) {
        return isNotEmpty()
    }
}
