package com.aliyun.wuying.aspsdk.aspengine;

/**
 * Receives the cloud's orientation requests for one engine.
 */
public class EngineOrientationListener implements IOrientationUpdateListener {
    private final ASPEngine engine;

    public EngineOrientationListener(ASPEngine engine) {
        this.engine = engine;
    }
}
