/*
 * bindResource stores the type, id and version and reports success at once, release clears
 * everything including the listener, and isReady depends only on a stored type.
 */
package com.aliyun.wuying.kmp.kmppudding.presenter

import app.cloud.resource.BooleanResultListener
import app.cloud.resource.CloudResourceController
import app.cloud.support.KmpLog

/**
 * Holds the resource bound for streaming and tells the listener when it is bound.
 */
internal class PresenterYunliu : CloudResourceController {
    private var type: CloudResourceType? = null
    private var resourceId: String? = null
    private var version: String? = null
    private var listener: BooleanResultListener? = null

    override fun release() {
        type = null
        resourceId = null
        version = null
        listener = null
    }

    override fun bindResource(type: CloudResourceType, resid: String?, region: String?) {
        KmpLog.debug("[Yunliu] bind resource, type: $type, id: $resid, version: $region")
        this.type = type
        this.resourceId = resid
        // The region argument is stored as version and logged under that label.
        this.version = region
        // Always reports true; a bind made before setListener reports nothing, and that result is
        // not replayed later.
        listener?.onResult(true)
    }

    override fun setListener(booleanResultListener: BooleanResultListener) {
        listener = booleanResultListener
    }

    override fun isReady(): Boolean = type != null
}
