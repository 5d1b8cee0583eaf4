/*
 * Shows live stream statistics (latencies, frame rates and bandwidth) in an overlay inflated from
 * stream_performance_view. Every constructor calls initViews, which binds the text fields, hides
 * the whole view and makes it clickable. Statistics callbacks post their updates to the UI thread,
 * and a tap shows or hides the secondary panel.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;

class PerformanceView extends LinearLayout implements IStatisticsListener, View.OnClickListener {

    private TextView  networkLatency                 = null;
    private TextView  end2EndLatency                 = null;
    private TextView  receiveFps                     = null;
    private TextView  renderFps                      = null;
    private TextView  bandwidth                      = null;
    private TextView  upBandwidth                    = null;
    private TextView  serverRenderLatency            = null;
    private TextView  serverEncodeLatency            = null;
    private TextView  serverTotalLatency             = null;
    /**
     * Panel that onClick toggles; it stays null if inflation was skipped.
     */
    private View  secondaryPerformancePanel          = null;

    public PerformanceView(Context context) {
        super(context);
        initViews(context);
    }

    public PerformanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PerformanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public PerformanceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // When the inflater is null, every field stays null and the view is neither hidden nor
        // made clickable.
        if (null == layoutInflater) {
            Log.e("PerformanceView", "Unable to init view due to null reference of LayoutInflater!!!");
            return;
        }

        // attachToRoot is true, so the layout's children are added under this LinearLayout and the
        // findViewById calls below search them.
        layoutInflater.inflate(R.layout.stream_performance_view, this, true);
        secondaryPerformancePanel = this.findViewById(R.id.secondary_performance_pannel);

        networkLatency              = findViewById(R.id.network_latency);
        end2EndLatency              = findViewById(R.id.end_2_end_latency);
        receiveFps                  = findViewById(R.id.receive_fps);
        renderFps                   = findViewById(R.id.render_fps);
        bandwidth                   = findViewById(R.id.bandwidth);
        upBandwidth                 = findViewById(R.id.up_bandwidth);
        serverRenderLatency         = findViewById(R.id.server_render_latency);
        serverEncodeLatency         = findViewById(R.id.server_encode_latency);
        serverTotalLatency          = findViewById(R.id.server_total_latency);

        // 性能数据初始不显示
        this.setVisibility(GONE);
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // INVISIBLE and GONE both become VISIBLE, and only VISIBLE becomes GONE. After the first
        // tap, the panel therefore alternates between VISIBLE and GONE.
        if (this.secondaryPerformancePanel.getVisibility() == View.INVISIBLE) {
            this.secondaryPerformancePanel.setVisibility(View.VISIBLE);
        } else if (this.secondaryPerformancePanel.getVisibility() == View.GONE) {
            this.secondaryPerformancePanel.setVisibility(View.VISIBLE);
        } else {
            this.secondaryPerformancePanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStatisticsInfoUpdate(StatisticsInfo info) {
        // post queues the update on the view's UI thread, where text views may be changed. info is
        // read when the runnable runs, not when the callback fires.
        post(new Runnable() {
            @Override
            public void run() {
                // Updates that arrive after the view has left its window are dropped.
                if (!isAttachedToWindow()) {
                    return;
                }

                networkLatency.setText(String.valueOf(info.mNetworkLatencyMS));
                end2EndLatency.setText(String.valueOf(info.mP2pFullLinkageLatencyMS));
                receiveFps.setText(String.valueOf(info.mReceiveFps));
                renderFps.setText(String.valueOf(info.mRenderFps));
                // Bandwidth is shown with three decimals in the default locale, so 1.23456 becomes
                // "1.235".
                bandwidth.setText(String.format("%.3f", info.mDownstreamBandwithMBPerSecond));
                upBandwidth.setText(String.format("%.3f", info.mUpstreamBandwithMBPerSecond));
                serverRenderLatency.setText(String.valueOf(info.mServerRenderLatencyMS));
                serverEncodeLatency.setText(String.valueOf(info.mServerEncoderLatencyMS));
                serverTotalLatency.setText(String.valueOf(info.mServerTotalLatencyMS));
            }
        });
    }
}
