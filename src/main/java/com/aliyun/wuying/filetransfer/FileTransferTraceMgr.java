package com.aliyun.wuying.filetransfer;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.wuying.sdlog.Log;

/**
 * Static trace helper. Every event is written as one JSON string, tagged event "FileTransfer", to
 * a single global sink.
 */
public class FileTransferTraceMgr {
    /**
     * Shared by all callers. When it is null, tracing is off.
     */
    public static TraceSink sink;

    /**
     * 成功跟踪一个事件。
     * @param functionEvent 功能事件
     * @param method 方法
     */
    public static void traceSuccess(FunctionEvent functionEvent, String method) {
        // The enum constant name becomes the "subs" field.
        traceEvent(functionEvent.name(), "success", method, null);
    }

    /**
     * 成功跟踪一个事件。
     * @param functionEvent 功能事件
     * @param details 详细信息
     * @param method 方法
     */
    public static void traceSuccessDetails(FunctionEvent functionEvent, String details, String method) {
        addTraceInner(functionEvent.name(), "success", method, null, details);
    }

    /**
     * 跟踪一个事件。
     * @param event 事件名称
     * @param status 事件状态
     * @param method 方法
     * @param message 消息
     */
    public static void traceEvent(String event, String status, String method, String message) {
        addTraceInner(event, status, method, message, null);
    }

    /**
     * 生成跟踪内部方法。
     * @param event 事件名称
     * @param status 事件状态
     * @param method 方法
     * @param message 消息
     * @param details 详细信息
     */
    public static void addTraceInner(String event, String status, String method, String message, String details) {
        // With no sink set, the event is dropped silently.
        if (FileTransferTraceMgr.sink == null) {
            // 没有设置日志输出接口
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", "FileTransfer");
            if (event != null) {
                jsonObject.put("subs", event);
            }
            if (status != null) {
                jsonObject.put("status", status);
            }
            if (status != null) {
                jsonObject.put("status", status);
            }
            // Missing details are written as "vmTypeIsDesktop", so the field is always present.
            jsonObject.put("details", details == null ? "vmTypeIsDesktop" : details);

            if (method != null) {
                jsonObject.put("context", method);
            }
            if (message != null) {
                jsonObject.put("message", message);
            }
            // The boolean from write is ignored. Any exception from building or writing is logged
            // and never reaches the caller.
            FileTransferTraceMgr.sink.write(jsonObject.toString());
        } catch (Exception e) {
            Log.e("WyTraceMgr", "addTracerInner error" + e);
        }
    }

    /**
     * 设置跟踪输出接口。
     * @param sink TraceSink对象
     */
    public static void setSink(TraceSink sink) {
        FileTransferTraceMgr.sink = sink;
    }

    public interface TraceSink {
        /**
         * 写入跟踪日志。
         * @param message 跟踪消息
         * @return 是否成功写入
         */
        boolean write(String message);
    }

    /**
     * Names are sent verbatim as "subs", so renaming a constant changes the traced value.
     */
    public enum FunctionEvent {
        /**
         * 初始化 FileTransfer
         */
        InitFileTransfer,
        /**
         * 初始化失败
         */
        FileTransferFailed,
        /**
         * FileTransfer成功
         */
        FileTransferSuccess,
        /**
         * FT重启
         */
        RestartFileTransfer,
        /**
         * 取消FT
         */
        CancelFileTransfer,
        endClipboardFile,
        /**
         * 客户端上传
         */
        ClientUpload,
        /**
         * 客户端上传失败
         */
        ClientUploadFailed,
        /**
         * 客户端上传成功
         */
        ClientUploadSuccess,
        /**
         * 客户端下载
         */
        ClientDownload,
        /**
         * 客户端下载失败
         */
        ClientDownloadFailed,
        /**
         * 客户端下载成功
         */
        ClientDownloadSuccess
    }
}
