/*
 * One video frame passed to pushVideoFrame: bytes, size, ids and mmTime.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class VFrame {
    public long frameId;
    public int sessionId;
    public byte[] frame;
    public int size;
    public long mmTime;
}
