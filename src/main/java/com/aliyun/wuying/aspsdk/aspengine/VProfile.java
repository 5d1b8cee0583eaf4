/*
 * Codec type, width and height of a video track, passed to addVideoTrack.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class VProfile {
    public VCodecType codecType;
    public int width;
    public int height;
}
