/*
 * An engine event: a type tag together with decode and render performance info fields.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class Event {
    public EventType type;
    public VDecodePerfInfo decodePerfInfo;
    public VRenderPerfInfo renderPerfInfo;
}
