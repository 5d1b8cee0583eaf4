/*
 * Stand-in for Flutter's FlutterView: a FrameLayout holding its render surface and remembering
 * which engine it is attached to. Nothing is drawn.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    private FlutterEngine engine;

    public FlutterView(Context context, FlutterSurfaceView surfaceView) {
        super(context);
        addView(surfaceView);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        engine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        engine = null;
    }
}
