package com.aliyun.wuying.aspsdk.aspengine;

/**
 * Stand-in for the CPD library's camera mode: size and pixel format.
 */
public class CameraParamDji {
    public int width;
    public int height;
    public int pixelFormat;
    public int reserved;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    public int getReserved() {
        return reserved;
    }
}
