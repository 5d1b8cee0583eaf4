/*
 * Process-wide permission helper reached through getInstance. After init, activity lifecycle
 * callbacks keep a weak reference to the latest created, started or resumed activity, which is
 * used for permission checks, system permission dialogs and rationale queries. Runtime requests
 * store their callback in a static SparseArray keyed by request code until
 * onRequestPermissionsResult consumes it. The all-files-access flow instead keeps one
 * pendingRequest, which onActivityResult resolves by checking again. Both result methods have to
 * be called by the host with the activity's results for any callback to fire.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.engine.util.Logger;
import app.ids.ResStrings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsManager {

    /**
     * Static helper used by the lifecycle callbacks to record the current activity.
     */
    public static void trackActivity(PermissionsManager permissionsManager, Activity activity) {
        permissionsManager.setActivity(activity);
    }


    /**
     * Holder idiom: instance is built when InstanceHolder is first initialized, which happens on
     * the first getInstance call.
     */
    public static class InstanceHolder {
        public static final PermissionsManager instance = new PermissionsManager();

        public static PermissionsManager getInstance() {
            return instance;
        }
    }

    public static Application application;
	/**
	 * A request code maps to at most one callback, the one registered last.
	 */
	public volatile static SparseArray<PermissionCallback> callbacks;
    /**
     * Weak, so a tracked activity can still be garbage collected; after that, getCurrentActivity
     * returns null.
     */
    public volatile static WeakReference<Activity> activityRef;
	public volatile static boolean initialized = false;
	/**
	 * Only one all-files-access request is pending at a time; a newer one replaces it.
	 */
	public PermissionRequest pendingRequest;

    /**
     * Double-checked creation; the volatile field keeps other threads from seeing a half-built
     * array.
     */
    public static SparseArray<PermissionCallback> getCallbacks() {
        if (callbacks == null) {
            synchronized (PermissionsManager.class) {
                if (callbacks == null) {
                    callbacks = new SparseArray<>(1);
                }
            }
        }

        return callbacks;
    }

	public static PermissionsManager getInstance() {
		return InstanceHolder.getInstance();
	}

    public Activity getCurrentActivity() {
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get();
        }

        return null;
    }

    /**
     * The request's own activity takes priority over the tracked one, and the settings page is
     * started for a result with the request's code so that onActivityResult can match it.
     * pendingRequest is set even when no activity is found.
     */
    public void goToAllFileAccessPage(PermissionRequest request) {
        if (request == null) {
            return;
        }
        pendingRequest = request;
        Activity activity = null;

        try {
            if (request.getActivity() != null) {
                activity = request.getActivity();
            } else if (getCurrentActivity() != null) {
                activity = getCurrentActivity();
            }

            if (activity != null) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                intent.setData(uri);
                activity.startActivityForResult(intent, request.getRequestCode());
            } else {
                Logger.logInfo("AspPermissionsManager", "goToAllFileAccessPermissionPage but context is null");
            }
        } catch (ActivityNotFoundException e) {
            Log.e("AspPermissionsManager", e.toString());
            if (request.getActivity()!=null) {
                request.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String pString = request.getActivity().getResources().getString(ResStrings.allFilesAccessUnavailable);
                        Toast.makeText(request.getActivity(), pString, Toast.LENGTH_LONG).show();                    }
                });
            }
        }
    }

    public boolean hasPermissions(String... permissions) {
        // Below Android M, permissions are granted at install time, so everything counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (permissions != null && permissions.length > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // On R and later, a first entry of MANAGE_EXTERNAL_STORAGE decides the whole
                // answer through isExternalStorageManager, and later entries are ignored.
                if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permissions[0])) {
                    return Environment.isExternalStorageManager();
                }
            }
            for (String permission : permissions) {
                // With no tracked activity no check runs, so the result is true; for example,
                // [CAMERA] before any activity is tracked counts as granted.
                if (getCurrentActivity() != null && ContextCompat.checkSelfPermission(getCurrentActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Only the first call registers the callbacks; later calls, even with another Application,
     * return at once.
     */
    public void init(Application app) {
        if (initialized) {
            return;
        }

        application = app;
        initialized = true;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                trackActivity(PermissionsManager.this, activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                trackActivity(PermissionsManager.this, activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                trackActivity(PermissionsManager.this, activity);
            }

            // Pausing, stopping or destroying does not clear the reference, so the current
            // activity stays the last one created, started or resumed.
            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

	/**
	 * An existing readable directory gives true at once; otherwise the result is whether
	 * setReadable(true) succeeds, which fails for a missing path.
	 */
	public boolean ensureReadable(String path) {
		File sdDir = new File(path);
		if (sdDir.exists() && sdDir.isDirectory() && sdDir.canRead()) {
			return true;
		} else {
			if (sdDir.setReadable(true)) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Same rule as ensureReadable, using canWrite and setWritable.
	 */
	public boolean ensureWritable(String path) {
		File sdDir = new File(path);
		if (sdDir.exists() && sdDir.isDirectory() && sdDir.canWrite()) {
			return true;
		} else {
			if (sdDir.setWritable(true)) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Acts only when a pending request with a callback has the same code. The pending slot is
	 * cleared before the callbacks run. Grant is judged by calling hasPermissions again, since the
	 * settings page returns no grant data, and a denial lists every requested permission.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pendingRequest!=null && pendingRequest.getCallback() !=null ) {
			if (pendingRequest.getRequestCode()  == requestCode) {
				PermissionRequest request = pendingRequest;
				pendingRequest = null;
				if (request.hasPermissions()) {
					request.getCallback().onPermissionGranted(requestCode);
				} else {
					request.getCallback().onPermissionDenied(requestCode, Arrays.asList(request.getPermissions()));
				}
			}
		}
	}


	public void onRequestPermissionsResult(final Context context,
									final int requestCode,
									final String permissions[],
									final int[] grantResults) {
		Log.e("AspPermissionsManager", "onRequestPermissionsResult requestCode:" + requestCode);
		// Code 0 is ignored, matching requestPermissions, which never stores a callback under 0.
		if (requestCode == 0) {
			return;
		}

		if (callbacks == null || callbacks.size() == 0) {
			return;
		}

        PermissionCallback callback = callbacks.get(requestCode);
        // Removed at once, so each stored callback fires at most once.
        callbacks.remove(requestCode);

		if (callback != null  && permissions.length > 0) {
			if (grantResults != null) {
				List<String> grantedPers = new ArrayList<>();
				List<String> deniedPers = new ArrayList<>();
				List<String> exceptionPers = new ArrayList<>();

				// grantResults is read by the same index, so it must be at least as long as
				// permissions.
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];

					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						grantedPers.add(permission);
					} else {
						deniedPers.add(permission);
						if (!shouldShowRationale(permission)) {
							exceptionPers.add(permission);
						}
					}
				}

				if (!exceptionPers.isEmpty()) {
					Log.e("AspPermissionsManager", "用户拒绝过，需要提示用户手动开启");
				}
				// Mixed results only deny: for example, CAMERA granted with RECORD_AUDIO denied
				// gives onPermissionDenied with [RECORD_AUDIO] and no onPermissionGranted, which
				// needs every permission granted.
				if (!deniedPers.isEmpty()) {
					Log.e("AspPermissionsManager", "onPermissionDenied deniedPers " + deniedPers.size());
					callback.onPermissionDenied(requestCode, deniedPers);
				}
				if (!grantedPers.isEmpty() && grantedPers.size() == permissions.length) {
					Log.e("AspPermissionsManager", "onPermissionGranted ");
					callback.onPermissionGranted(requestCode);
				}
			} else {
				Log.e("AspPermissionsManager", "用户拒绝过，需要提示用户手动开启");
			}
		}
	}


    public void requestPermissions(final int requestCode, final PermissionCallback callback,
                                   final String... perms) {
        // Code 0 or a null callback registers nothing, so the result reaches no callback; a
        // repeated code replaces the earlier callback.
        if (requestCode != 0 && callback != null) {
            getCallbacks().append(requestCode, callback);
        }

        // Without a tracked activity only an error is logged, and a callback just stored stays in
        // the array.
        if (getCurrentActivity() != null) {
            ActivityCompat.requestPermissions(getCurrentActivity(), perms, requestCode);
        } else {
            Log.e("AspPermissionsManager", "please init PermissionManager");
        }
    }

    /**
     * Asks about the tracked activity.
     */
    public final boolean shouldShowRationale(String perm) {
        return (ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(), perm));
    }


    public final void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }


}
