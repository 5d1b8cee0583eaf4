/*
 * Records SmartButton usage as user-path events, all passing through trace, which adds the stage.
 * onShow stamps the start time, onHide reports the elapsed seconds and clears that stamp, and
 * onClick reports the tag. The state lives in a shared singleton, so a duration exists only when
 * onShow runs before onHide.
 */
package cloud.zenvenix.smartbutton

import cloud.zenvenix.createPlatform

import app.cloud.support.KmpLog
import app.cloud.support.trackUserPath

object SmartButtonTracer {
    private const val EVENT_NAME = "SmartButton"

    private var startTime: Long? = null
    private var pageName: String? = null

    fun onShow() {
        // The second part of serverTime, the UTC string, is what ends up in pageName.
        val (t, p) = createPlatform().serverTime
        startTime = t
        pageName = p
        trace("OnShow", null)
    }

    fun onHide() {
        val (s, _) = createPlatform().serverTime
        val extra = mutableMapOf<String, String>()
        if (startTime == null) {
            extra["error"] = "UseTimeError"
            extra["reason"] = "can not calculate use time cause begin is null"
        } else {
            // Integer division gives whole seconds, so 125900 ms elapsed is reported as 125.
            extra["useTime"] = ((s - startTime!!) / 1000).toString()
        }
        trace("OnHide", extra)
        reset()
    }

    fun onClick(tag: String) {
        trace("OnClick", mapOf("tag" to tag))
    }

    fun trace(stage: String, extra: Map<String, String>?) {
        // The extras are copied first, so adding the stage never changes the caller's map.
        val m = extra?.toMutableMap() ?: mutableMapOf()
        m["stage"] = stage
        trackUserPath(EVENT_NAME, m)
        KmpLog.debug("[SmartButtonTracer] trace: $stage, extra: $m")
    }

    fun reset() {
        startTime = null
        pageName = null
    }
}
