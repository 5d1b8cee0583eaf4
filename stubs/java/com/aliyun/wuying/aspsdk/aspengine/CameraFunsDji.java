package com.aliyun.wuying.aspsdk.aspengine;

import java.util.ArrayList;

/**
 * Stand-in for the CPD library's camera callbacks: the desktop drives a redirected camera
 * through them. Each returns 0 on success.
 */
public interface CameraFunsDji {
    int streamOn();

    int streamOff();

    int open(String cameraId);

    int close(String cameraId);

    ArrayList<CameraParamDji> getParamList();

    int setParam(CameraParamDji param);
}
