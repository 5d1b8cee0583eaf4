package com.aliyun.wuying.aspsdk.aspengine.ui;

/**
 * Told when StreamView's texture views have their surfaces, in texture-view mode.
 */
public interface IContentViewListener {
    void onAgSurfaceTextureAvailable();

    void onVideoSurfaceTextureAvailable();
}
