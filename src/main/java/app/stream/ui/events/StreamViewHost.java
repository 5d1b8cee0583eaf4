/*
 * Callback through which a host receives the stream view to display.
 */
package app.stream.ui.events;

import android.view.View;

public interface StreamViewHost {
	void setStreamViewToAct(View streamView);
}
