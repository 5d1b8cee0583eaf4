/*
 * Answers true to every system permission request, whatever permission is asked.
 */
package app.stream.ui.events;

import com.aliyun.wuying.aspsdk.aspengine.IRequestSystemPermissionListener;
import com.aliyun.wuying.aspsdk.aspengine.SystemPermission;

public class SystemPermissionWorker implements IRequestSystemPermissionListener {
	public WorkerState state;

	@Override
	public boolean onRequestSystemPermission(SystemPermission permission) {
		return true;
	}

}
