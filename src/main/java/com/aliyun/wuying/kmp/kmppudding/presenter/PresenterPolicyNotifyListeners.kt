/*
 * Launches a coroutine in this scope that calls onReady on each listener of the hub, and returns
 * that coroutine's Job.
 */
package com.aliyun.wuying.kmp.kmppudding.presenter

import app.cloud.resource.ResourceListenerHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * kotlin extension, do not expose
 *
 */
internal fun CoroutineScope.notifyListeners(hub: ResourceListenerHub) =
    launch {
        hub.listeners.forEach {
            it.onReady()
        }
    }
