package com.aliyun.wuying.tracer;

/**
 * 应用静态信息
 * 静态属性推荐变量名
 */
public class ProductConfig {
    public String productId;
    public String productChannel;
    public String buildType;
    public String appId;
    public String appVersion;
    public String appSubVersion;

    /**
     * Values are stored unchanged. Tracer.setup later passes these fields to the native init.
     */
    public ProductConfig(String prodId, String prodChannel, String buildType, String appId, String appVer, String appSubVer) {
        this.productId = prodId;
        this.productChannel = prodChannel;
        this.buildType = buildType;

        //global identifier for your app
        this.appId = appId;
        //app main version
        this.appVersion = appVer;
        //app sub version
        this.appSubVersion = appSubVer;
    }
}
