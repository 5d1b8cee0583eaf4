package com.aliyun.wuying.aspsdk.aspengine;

import org.json.JSONException;
import org.json.JSONObject;

public interface IStatisticsListener {
    void onStatisticsInfoUpdate(StatisticsInfo statisticsInfo);

    /**
     * One statistics report. The engine sends it as a JSON object whose keys are the field names
     * without the leading "m"; a missing key leaves the field at 0 (or "" for the stream type),
     * and a report that is not JSON leaves every field so.
     */
    class StatisticsInfo {
        public int mReceiveFps;
        public int mRenderFps;
        public float mDownstreamBandwithMBPerSecond;
        public float mUpstreamBandwithMBPerSecond;
        public float mP2pFullLinkageLatencyMS;
        public float mNetworkLatencyMS;
        public float mLostRate;
        public float mServerRenderLatencyMS;
        public float mPingGatewayRttMS;
        public float mServerEncoderLatencyMS;
        public float mServerTotalLatencyMS;
        public long mTotalDownstreamBandwidth;
        public String mStreamType = "";

        public StatisticsInfo(String report) {
            JSONObject json;
            try {
                json = new JSONObject(report == null ? "" : report);
            } catch (JSONException e) {
                return;
            }
            mReceiveFps = json.optInt("ReceiveFps");
            mRenderFps = json.optInt("RenderFps");
            mDownstreamBandwithMBPerSecond = (float) json.optDouble("DownstreamBandwithMBPerSecond", 0);
            mUpstreamBandwithMBPerSecond = (float) json.optDouble("UpstreamBandwithMBPerSecond", 0);
            mP2pFullLinkageLatencyMS = (float) json.optDouble("P2pFullLinkageLatencyMS", 0);
            mNetworkLatencyMS = (float) json.optDouble("NetworkLatencyMS", 0);
            mLostRate = (float) json.optDouble("LostRate", 0);
            mServerRenderLatencyMS = (float) json.optDouble("ServerRenderLatencyMS", 0);
            mPingGatewayRttMS = (float) json.optDouble("PingGatewayRttMS", 0);
            mServerEncoderLatencyMS = (float) json.optDouble("ServerEncoderLatencyMS", 0);
            mServerTotalLatencyMS = (float) json.optDouble("ServerTotalLatencyMS", 0);
            mTotalDownstreamBandwidth = json.optLong("TotalDownstreamBandwidth");
            mStreamType = json.optString("StreamType");
        }
    }
}
