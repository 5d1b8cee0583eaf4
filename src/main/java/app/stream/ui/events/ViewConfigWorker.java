/*
 * Receives stream view configuration changes and ignores them; the handler body is empty.
 */
package app.stream.ui.events;

import android.content.res.Configuration;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;

public class ViewConfigWorker implements StreamView.IViewConfigurationChangeListener {
	public WorkerState state;

	@Override
	public void onViewConfigurationChanged(Configuration config) {
	}

}
