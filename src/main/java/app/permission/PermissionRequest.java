/*
 * Fluent holder for one permission request (permissions, request code, callback and optional
 * activity) that hands the actual work to the PermissionsManager singleton.
 */
package app.permission;

import android.app.Activity;

public class PermissionRequest {
	public String[] permissions;

	public int requestCode;
	public PermissionCallback callback = null;
	public Activity activity = null;

	public static PermissionRequest create() {
		return new PermissionRequest();
	}

	public Activity getActivity() {
		return activity;
	}

	public String[] getPermissions() {
		return permissions;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public PermissionCallback getCallback() {
		return callback;
	}

	/**
	 * Records this request as pending and opens the all-files-access settings page; the outcome
	 * arrives through PermissionsManager.onActivityResult.
	 */
	public PermissionRequest requestAllFileAccess() {
		PermissionsManager.getInstance().goToAllFileAccessPage(this);
		return this;
	}

	public boolean hasPermissions() {
		return PermissionsManager.getInstance().hasPermissions(permissions);
	}

	/**
	 * Empty or null permissions do nothing. With a callback, permissions already held report
	 * granted at once; otherwise the system request is made and the result arrives later through
	 * the manager. Without a callback, it asks only when something is missing.
	 */
	public PermissionRequest dispatch() {
		if (permissions==null || permissions.length == 0) {
			return this;
		}

		if (callback != null) {
			if (hasPermissions()) {
				callback.onPermissionGranted(requestCode);
			} else {
				PermissionsManager.getInstance().requestPermissions(requestCode, callback, permissions);
			}
		} else {
			if (!hasPermissions()) {
				PermissionsManager.getInstance().requestPermissions(requestCode, null, permissions);
			}
		}

		return this;
	}

	public PermissionRequest requestPermissions(String... permissions) {
		this.permissions = permissions;
		return dispatch();
	}


	public PermissionRequest setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}


	public PermissionRequest setPermissions(String[] permissions) {
		this.permissions = permissions;
		return this;
	}

	public PermissionRequest setRequestCode(int requestCode) {
		this.requestCode = requestCode;
		return this;
	}

	/**
	 * The callback must be non-null, because it is linked back to this request.
	 */
	public PermissionRequest setCallback(PermissionCallback callback) {
		this.callback = callback;
		callback.setRequest(this);
		return this;
	}
}
