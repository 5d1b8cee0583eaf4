/*
 * Specializes DataChannel for the single EDSAgent channel, which the engine addresses through
 * dedicated calls instead of a name. add hands the engine this class's own listener through
 * setEDSAgentChannel, and remove passes null there. send and startGEMOptimize call their own
 * engine methods. The listener ignores state changes and forwards received data and GEM optimize
 * progress to abstract handlers for subclasses. Every method first checks mEngine, which setup
 * sets through the base class.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import app.engine.util.Logger;

public abstract class EDSAgentChannel extends DataChannel {
    public static final String TAG = "ASPEngineJ";

    /**
     * A separate listener because the base class's listener is private; the base one is never
     * registered for this channel.
     */
    private EDSAgentChannelListener mListener = new EDSAgentChannelListener();

    public EDSAgentChannel() {
        // Name does not matter, this class will override its name
        super("");
        Logger.logInfo(TAG, "Create EDSAgentChannel");
    }

    @Override
    public boolean add() {
        Logger.logInfo(TAG, "Set edsagent channel to engine");
        if (mEngine == null) {
            Logger.logError(TAG, "Failed to add dc due to dc not setup!");
            return false;
        }
        // The engine's result is returned as is; registration does not use the channel name.
        return mEngine.setEDSAgentChannel(mListener);
    }

    @Override
    public final String name() {
        return "EDSAgent";
    }

    @Override
    public final void onConnectStateChanged(DataChannelConnectState connectState) {
        // Do nothing
    }

    public abstract void onGEMSystemOptimizeProgressUpdate(byte[] bytes);

    @Override
    public abstract void onReceiveData(byte[] bytes);

    @Override
    public void remove() {
        Logger.logInfo(TAG, "remove edsagent channel from engine");
        if (mEngine == null) {
            Logger.logError(TAG, "Failed to remove edsagent channel due to not setup!");
            return;
        }
        // Passing null is how this channel is detached; there is no separate engine remove call.
        mEngine.setEDSAgentChannel(null);
    }

    @Override
    public DataChannelErrorCode send(byte[] bytes) {
        // Same order as the base class: a null buffer is rejected before the setup check.
        if (bytes == null) {
            Logger.logError(TAG, "Failed to send data by edsagent channel due to null buffer!");
            return DataChannelErrorCode.ERR_GENERAL;
        }
        if (mEngine == null) {
            Logger.logError(TAG, "Failed to send data by edsagent channel due to not setup!");
            return DataChannelErrorCode.ERR_GENERAL;
        }
        Logger.logDebug(TAG, "Send " + bytes.length + " bytes through edsagent channel ");
        return mEngine.sendDataByEDSAgentChannel(bytes);
    }

    @Override
    public void setup(EngineDji engine) {
        Logger.logInfo(TAG, "Setup edsagent channel");
        // Must delegate so mEngine is set; every other method depends on it.
        super.setup(engine);
    }

    /**
     * Progress for the started optimization arrives later through the listener's
     * onGEMSystemOptimizeProgressUpdate.
     */
    public boolean startGEMOptimize(byte[] bytes) {
        if (bytes == null) {
            Logger.logError(TAG, "Failed to start gem optimize due to null buffer!");
            return false;
        }
        if (mEngine == null) {
            Logger.logError(TAG, "Failed to start gem optimize due to not setup!");
            return false;
        }
        Logger.logDebug(TAG, "Send " + bytes.length
                                 + " bytes through edsagent channel to start gem optimize");
        return mEngine.startGEMOptimize(bytes);
    }

    public class EDSAgentChannelListener implements IDataChannelListenerDji {

        private EDSAgentChannelListener() {}

        @Override
        public void onConnectStateChanged(DataChannelConnectState state) {

        }

        @Override
        public void onReceiveData(byte[] bytes) {
            Logger.logDebug(TAG,
                            "Received " + bytes.length + " bytes from edsagent channel");
            EDSAgentChannel.this.onReceiveData(bytes);
        }

        @Override
        public void onGEMSystemOptimizeProgressUpdate(byte[] bytes) {
            Logger.logDebug(TAG,
                            "Received " + bytes.length + " bytes gem opt progress update "
                                + "information.");
            // Forwards progress bytes to the subclass after logging their length; a null buffer
            // would throw in the log line.
            EDSAgentChannel.this.onGEMSystemOptimizeProgressUpdate(bytes);
        }
    }
}
