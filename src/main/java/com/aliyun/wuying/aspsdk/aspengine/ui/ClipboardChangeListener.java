/*
 * Bridges the platform clipboard callback to StreamView: each change of the primary clip is logged
 * and handed to StreamView.syncClipboardFromView for the bound view.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.content.ClipboardManager;

import app.engine.util.Logger;

public class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    public final StreamView view;

    public ClipboardChangeListener(StreamView view) {
        this.view = view;
    }

    @Override
    public void onPrimaryClipChanged() {
        Logger.logInfo("StreamView", "onPrimaryClipChanged");
        StreamView.syncClipboardFromView(view);
    }
}
