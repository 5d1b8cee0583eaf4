/*
 * Builds JSON trace events and hands them to one listener held in static state. Callers first fill
 * in the static session fields (vmId, vmType, osType, fotaVersion, connId) and register a
 * TraceListener with setTraceListener. The add methods then read those fields at call time,
 * serialize a fastjson object and pass its string to the listener. Every add method fails quietly:
 * with no listener nothing is sent, and JSON errors are only logged. addConnectionTraceDetailed
 * also refuses to run until vmId is non-empty.
 */
package com.aliyun.wuying.mobilecore.utils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.wuying.sdlog.Log;

public class WyTraceMgr{

    /**
     * Receiver for serialized trace payloads; each method returns whether the trace was accepted,
     * and addConnectionTraceDetailed passes that result back to its caller.
     */
    public interface TraceListener {
        boolean sendTrace(String message);
        boolean sendTraceWithContext(String message, String context, int autoContext);
        boolean sendTraceWithDetails(String message, String context, int autoContext, int traceLevel, String topLevelDetails, String topLevelContext, boolean autoStartTrace);
    }

    public enum VmType{
        vmTypeIsDesktop,//企业桌面/个人桌面
        vmTypeIsApp//云应用
    }

    /**
     * 链接Action
     */
    public enum ConnectionAction{
        Connect,//发起链接
        Reconnect,//重新链接
        Disconnect,//链接断开
    }

    /**
     * 链接阶段
     */
    public enum ConnectionStage{
        Connecting,//链接中
        ClientStarted,
        FromPostLaunch,//链接成功后
    }
    public static TraceListener traceListener;
    //用户路径埋点
    public enum TraceEvent{
        ExternalKeyboardChanged,
    }
    public static String osType;
    public static VmType vmType;
    public static Boolean traceEnabled;
    public static int traceLevel;
    public static String vmId;//设置启动到云端的id
    public static String connId;
    //新增应用版本
    public static String fotaVersion;
    /**
     * Returns null rather than throwing when vmType has not been set.
     */
    public static String getVmTypeName(){
        return vmType == null ? null : vmType.name();
    }

    /**
     * Sends a UserPath event whose subs is the event's name, so event must not be null. The three
     * caller strings become from, to and name and are put even when null. Unlike addTrace, the
     * payload is logged before the listener is checked.
     */
    public static void addUserPathTrace(TraceEvent event, String eventDetails, String context, String detailsContext) {
        String subs =event.name();
        try {
            JSONObject payload = new JSONObject();
            payload.put("event", "UserPath");
            payload.put("subs", subs);
            payload.put("from", eventDetails);
            payload.put("to", context);
            payload.put("name", detailsContext);

            Log.d("WyTraceMgr", "addConnectionTrace "+payload);

            // Copying the static listener to a local keeps the null check and the call on the same
            // object even if setTraceListener runs in between.
            TraceListener tmp = WyTraceMgr.traceListener;
            if (tmp != null) {
                tmp.sendTrace(payload.toString());
            }
        } catch (JSONException e) {
            Log.e("WyTraceMgr", "add trace failed: "+e);
        }
    }

    /**
     * Generic trace: subs is written under the status key and currentStatus under the message key.
     * event, details and currentStatus are left out when null, while status and context are always
     * put. Any exception is logged, never rethrown.
     */
    public static void addTrace(String event, String subs, String details, String context, String currentStatus) {
        if (WyTraceMgr.traceListener== null) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            if (event != null) {
                payload.put("event", event);
            }
            payload.put("status", subs);
            if (details != null) {
                payload.put("details", details);
            }
            payload.put("context", context);
            if (currentStatus != null) {
                payload.put("message", currentStatus);
            }
            WyTraceMgr.traceListener.sendTrace(payload.toString());
        } catch (Exception e) {
            Log.e("WyTraceMgr", "addTracerInner error"+e);
        }

    }

    /**
     * 统计链接信息，不传递错误信息，默认认为成功
     */
    public static boolean addConnectionTrace(ConnectionAction action, ConnectionStage stage){
        return addConnectionTraceDetailed(action, stage, true,0, null);
    }

    /**
     * Returns the listener's result, or false when vmId is unset, no listener is registered or
     * JSON building fails; action must not be null. Example: a desktop Disconnect with a null
     * stage yields event DesktopDisconnect, subs FromPostLaunch and the top-level detail
     * DesktopDisconnect_FromPostLaunch_ASP_ followed by vmId.
     */
    public static boolean addConnectionTraceDetailed(ConnectionAction action, ConnectionStage stage, boolean isSuccess, int errorCode, String errorMessage) {
        if (WyTraceMgr.vmId == null || WyTraceMgr.vmId.isEmpty()) {
            Log.e("WyTraceMgr", "set vm id first!!");
            return false;
        }
        String localAction = action.name();
        // A null vmType counts as not desktop, so the event gets the App prefix.
        boolean isDesktop = WyTraceMgr.vmType == VmType.vmTypeIsDesktop;
        String event = isDesktop ? "Desktop" + localAction : "App" + localAction;

        try {
            JSONObject payload = new JSONObject();
            String localStage;
            if(stage == null){
                localStage = ConnectionStage.FromPostLaunch.name();
            }else{
                localStage = stage.name();
            }
            //参数补充
            payload.put("event",event);
            payload.put("subs",localStage);
            payload.put("details","ASP");
            payload.put("context", WyTraceMgr.vmId);
            if(isSuccess){
                payload.put("status","success");
            }else{
                payload.put("status","error");
                //错误的时候传递的错误码和错误信息
                payload.put("errorCode", Integer.toString(errorCode));
                String message = "SdkError";
                if(errorMessage != null && !errorMessage.isEmpty()){
                    message = errorMessage;
                }
                payload.put("errorMessage",message);
            }
            if (WyTraceMgr.osType != null && !WyTraceMgr.osType.isEmpty()) {
                payload.put("osType", WyTraceMgr.osType);
            }
            if (WyTraceMgr.fotaVersion != null && !WyTraceMgr.fotaVersion.isEmpty()) {
                payload.put("fotaVersion", WyTraceMgr.fotaVersion);
            }
            // connId is attached only to Disconnect events.
            if (action == ConnectionAction.Disconnect && WyTraceMgr.connId != null && !WyTraceMgr.connId.isEmpty()) {
                payload.put("connId", WyTraceMgr.connId);
            }

            Log.d("WyTraceMgr", "addConnectionTrace "+payload);

            TraceListener tmp = WyTraceMgr.traceListener;
            if (tmp== null) {
                return false;
            }
            // Desktop traces go through the detailed call with the composed top-level key; other
            // VM types use the context-only call. Both pass vmId as the context.
            if(isDesktop){
                return tmp.sendTraceWithDetails(payload.toString(),WyTraceMgr.vmId, 3, 0, event+"_"+localStage+"_ASP_"+WyTraceMgr.vmId, WyTraceMgr.vmId, false);
            }else{
                return tmp.sendTraceWithContext(payload.toString(),WyTraceMgr.vmId,3);
            }
        } catch (JSONException e) {
            Log.e("WyTraceMgr", "add trace failed: "+e);
        }
        return false;
    }


    public static void setTraceListener(TraceListener traceListener) {
        WyTraceMgr.traceListener = traceListener;
    }
}
