/*
 * Receives external device updates (policy devices, printers, USB devices and cameras), logs each
 * batch and drops unusable entries. It stores each list in the shared WorkerState under the
 * StreamViewActivity.class lock. After every stored update, dispatchDevices merges all four
 * current lists into one and passes it to the peripheral fragment of the session's manager dialog.
 * A callback therefore replaces only its own category, and the merged view keeps the latest list
 * of each of the other three.
 */
package app.stream.ui.events;

import android.text.TextUtils;

import app.camera.CameraItem;
import app.camera.ExtDeviceListener;
import app.camera.PolicyDevice;
import app.camera.PrinterDevice;
import app.camera.UsbDevice2;
import app.camera.UsbDeviceHandler;
import app.peripheral.PeripheralFragment;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceWorker implements ExtDeviceListener {
	public WorkerState state;

	/**
	 * A null list is ignored, but an empty one is stored, which clears the policy-device category
	 * in the merged list.
	 */
	@Override
	public void onPolicyDevicesChanged(List<PolicyDevice> policyDevices) {
		if (policyDevices != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			Iterator<PolicyDevice> it = policyDevices.iterator();
			while (it.hasNext()) {
				PolicyDevice device = it.next();
				if (device != null) {
					builder.append("Name:").append(device.getName()).append(",");
					builder.append("Path:").append(device.getDeviceId()).append(",");
					builder.append("Status:").append(device.getConnectStatus()).append(",");
					builder.append("Policy:").append(device.getPolicyStatus()).append(";    ");
				}
			}

			builder.append("}");

			// The summary is built before filtering, so the log also shows entries that are
			// removed below.
			Log.i("IExtDeviceWorker", "onUDisksUpdate " + builder.toString());

			// Removes entries in place from the caller's list, which therefore must support
			// Iterator.remove. For example, [A(name "x", id "p1"), null, B(name "", id "p2")]
			// leaves only A.
			it = policyDevices.iterator();
			while (it.hasNext()) {
				PolicyDevice device = it.next();
				if (device == null) {
					it.remove();
				} else if (TextUtils.isEmpty(device.getName()) || TextUtils.isEmpty(device.getDeviceId())) {
					it.remove();
				}
			}

			// Same lock as dispatchDevices, so a merge never reads a half-updated set of category
			// fields.
			synchronized (StreamViewActivity.class) {
				state.udisks = policyDevices;
			}

			dispatchDevices();
		}
	}

	@Override
	public void onPrintersChanged(List<PrinterDevice> printDevices) {
		// Null or empty printer lists are ignored, so the stored printer list stays as it was.
		// Printers are stored without filtering.
		if (printDevices != null && !printDevices.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			Iterator<PrinterDevice> it = printDevices.iterator();
			while (it.hasNext()) {
				PrinterDevice device = it.next();
				if (device != null) {
					builder.append("Name:").append(device.getName()).append(",");
					builder.append("Status:").append(device.getConnectStatus()).append(",");
					builder.append("Policy:").append(device.getPolicyStatus()).append(";    ");
				}
			}
			builder.append("}");
			Log.i("IExtDeviceWorker", "onPrinterDeviceUpdate  " + builder.toString());

			synchronized (StreamViewActivity.class) {
				state.printers = printDevices;
			}

			dispatchDevices();
		}
	}

	@Override
	public void onUsbDevicesChanged(List<UsbDevice2> usbDevices) {
		// As with printers, an empty list leaves the previous USB list in place; only entries with
		// a name survive the filter below.
		if (usbDevices != null && !usbDevices.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			Iterator<UsbDevice2> it = usbDevices.iterator();
			while (it.hasNext()) {
				UsbDevice2 device = it.next();
				if (device != null) {
					builder.append("Name:").append(device.getName()).append(",");
					builder.append("Status:").append(device.getConnectStatus()).append(",");
					builder.append("Policy:").append(device.getPolicyStatus()).append(";    ");
				}
			}
			builder.append("}");
			Log.i("IExtDeviceWorker", "onUsbDeviceUpdate " + builder.toString());

			it = usbDevices.iterator();
			while (it.hasNext()) {
				UsbDevice2 device = it.next();
				if (device == null || TextUtils.isEmpty(device.getName())) {
					it.remove();
				}
			}
			synchronized (StreamViewActivity.class) {
				state.usbDevices = usbDevices;
			}
			dispatchDevices();
		}
	}

	@Override
	public void onCamerasChanged(List<CameraItem> cameras) {
		// Empty camera lists are ignored like printers and USB devices.
		if (cameras != null && !cameras.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			Iterator<CameraItem> it = cameras.iterator();
			while (it.hasNext()) {
				CameraItem camera = it.next();
				if (camera != null) {
					builder.append("Name:").append(camera.getName()).append(",");
					builder.append("RealCamera:").append(camera.ensureCamera()).append(",");
					builder.append("Status:").append(camera.getConnectStatus()).append(",");
					builder.append("Policy:").append(camera.getPolicyStatus()).append(";    ");
				}
			}
			builder.append("}");
			Log.i("IExtDeviceWorker", "onCamerasUpdate " + builder.toString());

			it = cameras.iterator();
			while (it.hasNext()) {
				CameraItem camera = it.next();
				if (camera == null) {
					it.remove();
				} else if (TextUtils.isEmpty(camera.getName()) || camera.ensureCamera() == null) {
					it.remove();
				}
			}

			synchronized (StreamViewActivity.class) {
				state.cameras = cameras;
			}

			dispatchDevices();
		}
	}

	/**
	 * Device-enable status is received but not acted on.
	 */
	@Override
	public void onExtDeviceStatus(boolean enabled) {
	}

	/**
	 * Builds a fresh list on each call in the order policy devices, cameras, USB devices,
	 * printers, copying under the lock so the fragment gets a snapshot. Null or empty categories
	 * are skipped.
	 */
	public final void dispatchDevices() {
		final List<UsbDeviceHandler> deviceList = new ArrayList<UsbDeviceHandler>();

		synchronized (StreamViewActivity.class) {
			if (state.udisks != null && !state.udisks.isEmpty()) {
				deviceList.addAll(state.udisks);
			}
			if (state.cameras != null && !state.cameras.isEmpty()) {
				deviceList.addAll(state.cameras);
			}
			if (state.usbDevices != null && !state.usbDevices.isEmpty()) {
				deviceList.addAll(state.usbDevices);
			}
			if (state.printers != null && !state.printers.isEmpty()) {
				deviceList.addAll(state.printers);
			}
		}
		// Without a session, dialog or fragment the merged list is built and discarded. The
		// showing flag lets the fragment know whether the dialog is currently visible.
		if (state.session != null && state.session.managerDialog != null) {
			final boolean showing = state.session.managerDialog.isDialogShowing();
			final PeripheralFragment f = state.session.managerDialog.peripheralFragment;
			if (f != null) {
				f.setPeripheralData(deviceList, showing);
			}
		}
	}
}
