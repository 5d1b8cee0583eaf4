/*
 * Holds one audio frame: its codec mode, frequency, byte buffer and size.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class AFrame {
    public AudioMode mode;
    public int frequency;
    public byte[] frame;
    public int size;
}
