package com.aliyun.wuying.aspsdk.aspengine.ui;

import com.aliyun.wuying.aspsdk.aspengine.IASPEngine;

/**
 * One engine of a group that GroupController drives together.
 */
public class CloudPhoneEngine {
    private final IASPEngine engine;

    public CloudPhoneEngine(IASPEngine engine) {
        this.engine = engine;
    }

    public IASPEngine getASPEngine() {
        return engine;
    }
}
