/*
 * The connection parameters given to IASPEngine.start; the client type defaults to desktop.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public class ConnectionConfig {
    public String id;
    public String connectionTicket;
    public boolean useVPC;
    public AspClientType type = AspClientType.ASP_ENGINE_CLIENT_DESKTOP;
    public String user;
    public String uuid;
}
