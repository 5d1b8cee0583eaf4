/*
 * Base receiver of permission outcomes; both hooks do nothing until overridden, and request links
 * back to the issuing request.
 */
package app.permission;

import java.util.List;

public abstract class PermissionCallback {
	public PermissionRequest request;

	public void setRequest(PermissionRequest request) {
		this.request = request;
	}

	public void onPermissionDenied(int requestCode, List<String> perms) {
	}

	public void onPermissionGranted(int requestCode) {
	}
}
