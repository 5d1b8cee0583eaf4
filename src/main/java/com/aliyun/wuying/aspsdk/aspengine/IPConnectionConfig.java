/*
 * Mutable holder of connection settings; ports are kept as strings and the client type defaults to
 * desktop.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class IPConnectionConfig {
    public String id;
    public String host;
    public String port;
    public String udpPort;
    public String token;
    public boolean enableTls;
    public String uuid;
    public AspClientType type = AspClientType.ASP_ENGINE_CLIENT_DESKTOP;
}
