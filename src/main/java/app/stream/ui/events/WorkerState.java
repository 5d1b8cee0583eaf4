/*
 * Mutable holder that the workers in this package share through their state fields. DeviceWorker
 * writes the four device lists under the StreamViewActivity.class lock and merges them in
 * dispatchDevices. FileTransferWorker reads the OSS and file-channel flags.
 */
package app.stream.ui.events;

import app.camera.CameraItem;
import app.camera.PolicyDevice;
import app.camera.PrinterDevice;
import app.camera.UsbDevice2;
import app.input.FileSharingChannel;
import app.stream.dialog.DialogManager;
import app.stream.dialog.ReconnectDialog;
import app.stream.ui.DesktopInfo;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;

import java.util.List;

public class WorkerState {
	// Shared host handles
	public DialogManager session;

	// UI references
	public StreamView streamView = null;

	// Data objects
	public ReconnectDialog streamConfig = null;
	public DesktopInfo transferConfig;
	public FileSharingChannel screenConfig;

	// Flags
	public boolean connected = false;

	/**
	 * Each list stays null until its first accepted callback and holds the caller's list object,
	 * not a copy.
	 */
	public List<CameraItem> cameras = null;
	public List<PolicyDevice> udisks = null;
	public List<PrinterDevice> printers = null;
	public List<UsbDevice2> usbDevices = null;

	// File transfer
	public Boolean ossSupported = Boolean.FALSE;
	public boolean fileLyncConnected = false;

	public long lastUpdateTime = 0L;

	public boolean paused = false;
}
