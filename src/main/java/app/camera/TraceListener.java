package app.camera;

/**
 * Receives trace events as an event id plus a message.
 */
public interface TraceListener {

    /**
     * 发送跟踪事件
     */
    void onSendTrace(String eventId, String message);
}
