/*
 * Holds the cloud resource that a session targets and binds it to the delegated controller once
 * its details are known. Callers first store the resource with setCloudResourceInfo and then call
 * init. Init checks the info, fetches desktop detail through one of two services depending on
 * whether the desktop is personal, calls bindResource and reports through onResult. The release,
 * reset and bindResource calls come from the two constructor delegates. The companion keeps one
 * shared instance and clears the old one before creating another.
 */
package com.aliyun.wuying.kmp.kmppudding.presenter

import app.cloud.desktop.serializer.DesktopItem
import app.cloud.resource.CloudResourceController
import app.cloud.resource.CloudResourceInfo
import app.cloud.resource.Resettable
import app.cloud.resource.ResourceListenerHub
import app.cloud.support.KmpLog
import app.cloud.support.trackFunctionTrace
import com.aliyun.wuying.kmp.kmppudding.net.ServiceConfig
import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.CloudDesktopService
import com.aliyun.wuying.kmp.kmppudding.net.service.standard.StandardService

class CloudResourcePresenter internal constructor(
    private val yunliu: CloudResourceController,
    private val policy: Resettable,
) : CloudResourceController by yunliu,
    Resettable by policy {

    /**
     * Detail from the last successful desktop fetch in init; it stays null for every other
     * resource type.
     */
    var desktop: DesktopItem? = null
        private set

    /**
     * Set by setCloudResourceInfo and read by init; clearResource puts it back to null.
     */
    var cloudResourceInfo: CloudResourceInfo? = null
        private set

    /**
     * Drops the stored info, then calls release and reset on the delegates, in that order.
     */
    fun clearResource() {
        cloudResourceInfo = null
        release()
        reset()
    }

    /**
     * Picks the fota version in this order: the detail's current app version, then the ticket in
     * ServiceConfig, then the version stored by setCloudResourceInfo, with an empty string counted
     * as absent. For example, if the detail gives an empty string and there is no ticket, the
     * version falls through to the stored info, which may itself be null.
     */
    private fun resolveFotaVersion(
        desktop: DesktopItem
    ): String? {
        var fotaVersion = desktop.fotaUpdate?.currentAppVersion
        if (fotaVersion.isNullOrEmpty()) {
            fotaVersion = ServiceConfig.ticket?.fotaVersion
        }
        if (fotaVersion.isNullOrEmpty()) {
            KmpLog.error("[Init] can not get fota version from detail interface, use passed fota version, ${cloudResourceInfo?.fotaVersion}")
            // This reads cloudResourceInfo as it is when the callback runs, not the copy captured
            // in init.
            fotaVersion = cloudResourceInfo?.fotaVersion
        }
        return fotaVersion
    }

    /**
     * Must run after setCloudResourceInfo; if there is no info, or isValid returns false, it
     * reports false with a message and records a failed trace.
     */
    fun init(
        onResult: (Boolean, String?) -> Unit
    ) {
        if (null == cloudResourceInfo || cloudResourceInfo!!.isValid().not()) {
            "cloud resource info is null or invalid, $cloudResourceInfo".run {
                onResult(false, this)
                trackFunctionTrace(
                    subs = "FetchResourceDetail",
                    success = false,
                    errorCode = this
                )
            }
        } else {
            // captured once so the callbacks keep using the info this request was made with
            val notNullInfo = cloudResourceInfo!!
            when (notNullInfo.type) {
                CloudResourceType.DESKTOP -> {
                    // personal, resourceId, regionId and protocolType are asserted non-null, so
                    // desktop info missing a needed field throws here instead of reporting false.
                    if (notNullInfo.personal!!) {
                        StandardService.describeTabDesktopsDetail(
                            notNullInfo.resourceId!!,
                            notNullInfo.regionId!!,
                            onSuccess = { d ->
                                desktop = d
                                bindResource(
                                    CloudResourceType.DESKTOP,
                                    notNullInfo.resourceId,
                                    resolveFotaVersion(d)
                                )
                                onResult(true, null)
                            },
                            onFailure = {
                                onResult(false, it.message)
                                trackFunctionTrace(
                                    subs = "FetchResourceDetail",
                                    success = false,
                                    errorCode = "describeTabDesktopsDetail failed, $it"
                                )
                            }
                        )
                    } else {
                        CloudDesktopService.getDesktopInfo(
                            notNullInfo.resourceId!!,
                            notNullInfo.regionId!!,
                            notNullInfo.protocolType!!,
                            null,
                            onSuccess = { d ->
                                desktop = d
                                bindResource(
                                    CloudResourceType.DESKTOP,
                                    notNullInfo.resourceId,
                                    resolveFotaVersion(d)
                                )
                                onResult(true, null)
                            },
                            onFailure = {
                                onResult(false, it.message)
                                trackFunctionTrace(
                                    subs = "FetchResourceDetail",
                                    success = false,
                                    errorCode = "getDesktopInfo failed, $it"
                                )
                            }
                        )
                    }
                }

                // Games and apps need no detail fetch and are bound with no id and no fota
                // version.
                CloudResourceType.GAME,
                CloudResourceType.APP -> {
                    bindResource(notNullInfo.type, null, null)
                    onResult(true, null)
                }

                else -> {
                    bindResource(notNullInfo.type, null, null)
                    onResult(true, "${notNullInfo.type} resource no need to init")
                }
            }
        }
    }

    fun setCloudResourceInfo(
        type: CloudResourceType,
        personal: Boolean?,
        resourceId: String?,
        regionId: String?,
        protocolType: String?,
        fotaVersion: String?,
    ) {
        // Replaces any earlier info, which takes effect on the next init call.
        cloudResourceInfo = CloudResourceInfo(
            type,
            personal,
            resourceId,
            regionId,
            protocolType,
            fotaVersion
        )
    }

    /**
     * client instance, use one resource one presenter firstly
     *
     */
    companion object {
        var instance: CloudResourcePresenter? = null
            private set

        /**
         * The previous instance's resource is cleared before the replacement is built and stored.
         */
        fun createInstance(): CloudResourcePresenter {
            if (null != instance) {
                instance?.apply {
                    clearResource()
                }
                instance = null
            }
            CloudResourcePresenter(PresenterYunliu(), ResourceListenerHub()).run {
                instance = this
                return this
            }
        }

        /**
         * Clears the current instance's resource, if there is one, and forgets the instance.
         */
        fun destroyInstance() {
            instance?.apply {
                clearResource()
            }
            instance = null
        }
    }
}
