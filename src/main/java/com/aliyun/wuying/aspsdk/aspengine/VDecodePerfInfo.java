/*
 * Frame and session ids identifying one decoded frame's performance record.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class VDecodePerfInfo {
    public long frameId;
    public int sessionId;
}
