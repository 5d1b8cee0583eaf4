/*
 * Base for a named channel carried by an EngineDji. setup stores the engine; add registers the
 * name with a private listener that logs and forwards state changes and received bytes to the
 * abstract handlers. send and remove reach the engine by name. setup must come first: otherwise
 * add returns false, send returns ERR_GENERAL and remove does nothing, each after logging an
 * error.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import app.engine.util.Logger;

public abstract class DataChannel {

    public static final String TAG = "ASPEngineJ";

    /**
     * Set only through setup in the shown code; subclasses read it to reach the engine.
     */
    public EngineDji mEngine = null;
    private String mName;

    /**
     * One listener per channel, made at construction; as an inner class it reads mName and calls
     * the outer handlers.
     */
    private DataChannelListener mListener = new DataChannelListener();

    public DataChannel(String name) {
        Logger.logInfo(TAG, "Create DC: " + name);
        mName = name;
    }

    public boolean add() {
        Logger.logInfo(TAG, "Add DC: " + mName);
        if (mEngine == null) {
            Logger.logError(TAG, "Failed to add dc due to dc not setup!");
            return false;
        }
        // Passes on the engine's registration result.
        return mEngine.addDataChannel(mName, mListener);
    }

    public String name() {
        return mName;
    }

    public abstract void onConnectStateChanged(DataChannelConnectState connectState);

    public abstract void onReceiveData(byte[] bytes);

    public void remove() {
        Logger.logInfo(TAG, "remove DC: " + mName);
        if (mEngine == null) {
            Logger.logError(TAG, "Failed to remove dc due to dc not setup!");
            return;
        }
        mEngine.removeDataChannel(mName);
    }

    public DataChannelErrorCode send(byte[] bytes) {
        // Checked before the engine, so a null buffer gives ERR_GENERAL whether or not setup was
        // called.
        if (bytes == null) {
            Logger.logError(TAG, "Failed to send data by dc due to null buffer!");
            return DataChannelErrorCode.ERR_GENERAL;
        }
        if (mEngine == null) {
            Logger.logError(TAG, "Failed to send data by dc due to dc not setup!");
            return DataChannelErrorCode.ERR_GENERAL;
        }
        Logger.logDebug(TAG, "Send " + bytes.length + " bytes through dc " + mName);
        return mEngine.sendDataByDataChannel(mName, bytes);
    }

    public void setup(EngineDji engine) {
        Logger.logInfo(TAG, "Setup DC: " + mName);
        mEngine = engine;
    }

    public class DataChannelListener implements IDataChannelListenerDji {

        /**
         * A private constructor leaves the outer class as the only creator.
         */
        private DataChannelListener() {}

        @Override
        public void onConnectStateChanged(DataChannelConnectState state) {
            Logger.logInfo(TAG, "State changed to "
                                    + state.name()
                                    + " for dc "
                                    + mName);

            DataChannel.this.onConnectStateChanged(state);
        }

        @Override
        public void onReceiveData(byte[] bytes) {
            // Reads bytes.length before forwarding, so a null buffer would throw here.
            Logger.logDebug(TAG,
                            "Received " + bytes.length + " bytes from dc " + mName);
            DataChannel.this.onReceiveData(bytes);
        }

        @Override
        public void onGEMSystemOptimizeProgressUpdate(byte[] bytes) {
            // do nothing
        }
    }

}
