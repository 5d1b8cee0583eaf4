package com.aliyun.wuying.aspsdk.aspengine;

/**
 * Used only as a type by the app; the engine keeps or forwards it.
 */
public interface IOrientationUpdateListener {
}
