package com.lanvilio.app.service

import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.util.printlnDebug
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * 同步服务
 */
object SyncService {

    private var syncEventIndex = 0

    private val random = Random(System.currentTimeMillis())

    private fun sync(syncEventIndex: Int) {
        printlnDebug("sync(syncEventIndex: Int)")
        GlobalScope.launch {
            AllUserData.syncAllData()
            // nextInt(10) returns 0 to 9, so about one run in ten also syncs images.
            if (random.nextInt(10) < 1) {
                ImageData.syncAllImage()
            }
            // Subtracts only the requests counted when this run began. Example: a run starts at 1,
            // two calls raise it to 3, and 3 - 1 = 2 starts one more run. Holds the lock startSync
            // takes, so no request is counted between the subtraction and the check.
            synchronized(this@SyncService) {
                this@SyncService.syncEventIndex -= syncEventIndex
                checkSyncEventIndex()
            }
        }
    }

    @Synchronized
    fun startSync() {
        // Does nothing while UserBasisData has no instance.
        UserBasisData.getInstance() ?: return
        // A run is already pending and will pick up this request when it ends.
        if (syncEventIndex > 0) {
            ++syncEventIndex
        } else {
            ++syncEventIndex
            sync(syncEventIndex)
        }
    }

    private fun checkSyncEventIndex() {
        if (syncEventIndex > 0) {
            sync(syncEventIndex)
        }
    }

}
