/*
 * Base for one USB device entry that holds its name, vendor and product ids, connection status and
 * policy status, while subclasses supply the init, start, stop, connect and disconnect hooks.
 * Every hook except onInit runs only while policyStatus is ENABLE. initialize calls onInit and
 * then startIfEnabled on the caller's thread. connect, disconnect and stopIfEnabled move their
 * hook off the main thread onto one serial worker, which keeps their relative order.
 */
package app.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;

public abstract class UsbDeviceHandler {
	public String name;
	public int pid;
	public int vid;


	/**
	 * Both start in the off state; until setPolicyStatus(ENABLE) is called, every guarded hook is
	 * skipped.
	 */
	public ConnectStatus connectStatus = ConnectStatus.DISCONNECTED;
	public PolicyStatus policyStatus = PolicyStatus.DISABLE;
	public Context context = null;
	public UsbDevice usbDevice = null;

	/**
	 * Zero core threads and at most one: a worker starts for queued tasks, runs them one at a time
	 * in submission order from the unbounded queue, and ends once idle.
	 */
	private final ExecutorService serialExecutor = new ThreadPoolExecutor(0, 1, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Off the main thread the task runs inline, so callers there see the hook finish before this
	 * returns.
	 */
	private void runOffMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			serialExecutor.execute(task);
		} else {
			task.run();
		}
	}


	public boolean isSupported() {
		return false;
	}

	public abstract void onInit();

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onConnect();

	public abstract void onDisconnect();


	/**
	 * onStart runs inline, even on the main thread.
	 */
	public void startIfEnabled() {
		if (!isEnabled()) {
			return ;
		}

		onStart();
	}

	public void connect() {
		if (!isEnabled()) {
			return ;
		}

		// On the main thread, onConnect runs on a background thread, in order with disconnect and
		// stop, so blocking connection work cannot stall the UI. Elsewhere it runs inline.
		runOffMainThread(new Runnable() {
			@Override
			public void run() {
				onConnect();
			}
		});
	}

	public void disconnect() {
		if (!isEnabled()) {
			return ;
		}
		runOffMainThread(new Runnable() {
			@Override
			public void run() {
				onDisconnect();
			}
		});
	}

	public String getName() {
		return name;
	}

	public int getPid() {
		return pid;
	}

	public PolicyStatus getPolicyStatus() {
		return policyStatus;
	}

	public ConnectStatus getConnectStatus() {
		return connectStatus;
	}

	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	public int getVid() {
		return vid;
	}

	public boolean isEnabled() {
		return policyStatus == PolicyStatus.ENABLE;
	}

	public void setContext(Context context) {
		this.context = context;
	}



	public void setName(String name) {
		this.name = name;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setPolicyStatus(PolicyStatus policyStatus) {
		this.policyStatus = policyStatus;
	}

	public void setConnectStatus(ConnectStatus connectStatus) {
		this.connectStatus = connectStatus;
	}

	public void setUsbDevice(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

	/**
	 * onInit runs unconditionally, before the policy check in startIfEnabled.
	 */
	public void initialize() {
		onInit();
		startIfEnabled();
	}

	public void stopIfEnabled() {
		if (!isEnabled()) {
			return ;
		}

		runOffMainThread(new Runnable() {
			@Override
			public void run() {
				onStop();
			}
		});
	}
}
