/*
 * Frame and session ids identifying one rendered frame's performance record.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class VRenderPerfInfo {
    public long frameId;
    public int sessionId;
}
