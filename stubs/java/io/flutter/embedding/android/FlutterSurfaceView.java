/*
 * Stand-in for Flutter's FlutterSurfaceView: a plain SurfaceView (nothing is rendered), made
 * translucent when asked to render transparently.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context, boolean renderTransparently) {
        super(context);
        if (renderTransparently) {
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
    }
}
