/*
 * Gives subclasses a named channel that sends and receives strings and raw bytes through an
 * EngineDji. A caller constructs it with a name, calls setup to attach the engine, then calls add
 * to register the inner listener under that name. Sends and removal also reach the engine by that
 * name. The engine-held listener logs incoming data and connection changes and forwards them to
 * the overridable hooks on this object. Until setup runs, add, remove and both send methods log an
 * error and return early, with false or LYNC_ERROR_ERROR where they return a value.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import app.engine.util.Logger;

public abstract class LyncChannel {
    
    public static final String TAG = "ASPEngineJ";
    
    /**
     * Only required hook; the listener calls it on each connection state report, while the two
     * data hooks below default to doing nothing.
     */
    public abstract void onConnectStateChanged(boolean isConnected);
    public void onReceiveStringData(String content){}
    public void onReceiveRawData(byte[] data){}
    
    private String mName;
    /**
     * Public, so it can also be assigned directly; it stays null until setup, and every
     * engine-backed method checks it first.
     */
    public EngineDji mEngine = null;
    /**
     * Built once per channel, so every call to add passes the same listener instance.
     */
    private ChannelListener mListener = new ChannelListener();
    
    public LyncChannel(String name){
        Logger.logInfo(TAG, "Create lync channel: " + name);
        
        mName = name;
    }

    public String name(){
        return mName;
    }
    
    /**
     * Returns the engine's registration result, or false when no engine is attached.
     */
    public boolean add(){
        Logger.logInfo(TAG, "Add lync channel: " + mName);
        
        if (mEngine == null){
            Logger.logError(TAG, "Failed to add dc due to dc not setup!");
            return false;
        }
        
        return mEngine.addLyncChannel(mName, mListener);
    }
    
    public void remove(){
        Logger.logInfo(TAG, "remove lync channel: " + mName);
        
        if (mEngine == null){
            Logger.logError(TAG, "Failed to remove dc due to dc not setup!");
            return;
        }
        
        // Unregisters by name only; the listener is not passed back.
        mEngine.removeDataChannel(mName);
    }
    
    public LyncErrorCode sendString(String content){
        if(content == null){
            Logger.logError(TAG, "Failed to send string by lync channel due to null buffer!");
            return LyncErrorCode.LYNC_ERROR_ERROR;
        }

        if (mEngine == null){
            Logger.logError(TAG, "Failed to send string by lync channel due to dc not setup!");
            return LyncErrorCode.LYNC_ERROR_ERROR;
        }

        // content.length() counts UTF-16 chars, so "abc" logs 3.
        Logger.logDebug(TAG, "Send " + content.length() + " bytes string through lync channel " + mName);

        return mEngine.sendLyncStringData(mName, content);        
    }

    public LyncErrorCode sendBytes(byte[] buffer){
        if(buffer == null){
            Logger.logError(TAG, "Failed to send bytes by lync channel due to null buffer!");
            return LyncErrorCode.LYNC_ERROR_ERROR;
        }

        if (mEngine == null){
            Logger.logError(TAG, "Failed to send bytes by lync channel due to dc not setup!");
            return LyncErrorCode.LYNC_ERROR_ERROR;
        }

        Logger.logDebug(TAG, "Send " + buffer.length + " bytes through lync channel " + mName);

        return mEngine.sendLyncRawData(mName, buffer);        
    }    
    
    /**
     * Only stores the engine and does not register the channel, so add must still follow.
     */
    public void setup(EngineDji engine){
        Logger.logInfo(TAG, "Setup lync channel: " + mName);
        mEngine = engine;
    }
    
    // Forwards engine callbacks for this channel to the owning LyncChannel.
    public class ChannelListener implements ILyncChannelListenerDji{

        /**
         * The private constructor leaves LyncChannel as the only creator of listeners.
         */
        private ChannelListener(){}

        @Override
        public void onReceiveStringData(String content) {
            Logger.logDebug(TAG, "Received " + content.length() + " bytes string data from lync channel " + mName);
            
            // The qualified call is needed because this class has a method of the same name, which
            // an unqualified call would reach instead, recursing.
            LyncChannel.this.onReceiveStringData(content);
        }

        @Override
        public void onReceiveRawData(byte[] buffer) {
            Logger.logDebug(TAG, "Received " + buffer.length + " bytes raw data from lync channel " + mName);
            
            LyncChannel.this.onReceiveRawData(buffer);
        }

        @Override
        public void onConnectStateChanged(boolean isConnected) {
            Logger.logInfo(TAG, "Connected state " + isConnected + " for lync channel " + mName);
            
            LyncChannel.this.onConnectStateChanged(isConnected);
        }
        
    }
}
