/*
 * Permissions IRequestSystemPermissionListener is asked about: audio recording, camera, storage.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum SystemPermission {
    RECORD_AUDIO, CAMERA, STORAGE
}
