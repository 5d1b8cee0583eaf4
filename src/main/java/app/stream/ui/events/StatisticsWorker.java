/*
 * Forwards stream statistics to the hosting activity. Updates are dropped while no host is set.
 */
package app.stream.ui.events;

import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;

public class StatisticsWorker implements IStatisticsListener {
	public WorkerState state;
	public StreamViewHost streamHost;

	@Override
	public void onStatisticsInfoUpdate(StatisticsInfo statisticsInfo) {
		if (streamHost == null) {
			return;
		}
		((StreamViewActivity) streamHost).onStatisticsUpdate(statisticsInfo);
	}
}
