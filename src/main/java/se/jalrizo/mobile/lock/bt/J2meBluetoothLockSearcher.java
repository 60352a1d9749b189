package se.jalrizo.mobile.lock.bt;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import se.jalrizo.mobile.lock.LockException;
import se.jalrizo.mobile.lock.LockSearcher;
import se.jalrizo.mobile.lock.util.Log;

/**
 * Every device found by the inquiry is reported as a lock; no service search is made.
 */
public class J2meBluetoothLockSearcher implements LockSearcher, DiscoveryListener {
	public static final String RFCOMM = "3";
	public static final String L2CAP = "00000100";

	private LockSearchEventListener eventListener;
	/**
	 * Set by searchForLocks; cancel() needs a search to have been started.
	 */
	DiscoveryAgent agent;

	public J2meBluetoothLockSearcher(LockSearchEventListener eventListener) throws LockException {
		this.eventListener = eventListener;
	}

	public void setEventListener(LockSearchEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void searchForLocks(int timeout) throws IOException, LockException {
		Log.debug("Starting Bluetooth search...");
		LocalDevice device = null;
		try {
			// A Bluetooth stack that can't be used is reported as unavailable hardware.
			device = LocalDevice.getLocalDevice();
		} catch (BluetoothStateException ex) {
			throw new LockException(LockException.LOCKEXCEPTION_HARDWARE_UNAVAILABLE);
		}
		agent = device.getDiscoveryAgent();

		// GIAC finds all generally discoverable devices. startInquiry returns at once; a
		// BluetoothStateException here, such as when an inquiry is already running, passes up as
		// an IOException.
		agent.startInquiry(DiscoveryAgent.GIAC, this);
		final Timer timer = new Timer();
		// After timeout ms the inquiry is cancelled. timer.cancel() stops the timer thread after
		// this single run.
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				agent.cancelInquiry(J2meBluetoothLockSearcher.this);
				Log.debug("Aborted search.");
			}
		}, timeout);
	}

	/**
	 * Called when a device has been discovered but before its services have been
	 * resolved.
	 * 
	 * This callback is for notification and can be ignored by the implementation.
	 * 
	 * 
	 * @param remoteDevice
	 *            the discovered device
	 * @param deviceClass
	 *            the device class of the discovered device
	 */
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		// Reported as soon as the device is seen, before any of its services are known.
		Log.debug("Device discovered: " + remoteDevice.getBluetoothAddress());
		notifyLockFound(remoteDevice.getBluetoothAddress());
	}

	/**
	 * Called when an inquiry has found one or more services on a device
	 * 
	 * @param transID
	 *            the transaction ID of the service search that is posting the
	 *            result
	 * @param servRecord
	 *            a list of services found during the search request. Due to
	 *            practical reasons, the array may not hold all service records
	 *            that have been discovered yet. This may happen if the size of
	 *            the array would cause Bluetooth MTU to be exhausted. The
	 *            returned servRecord array does not contain duplicates, i.e.,
	 *            each ServiceRecord in the array represents a unique service.
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
	}

	/**
	 * Called when a service search request completed either normally, by error, or
	 * by being canceled.
	 * 
	 * This is the last callback made for a specified service search request.
	 * 
	 * 
	 * @param transID
	 *            the transaction ID of the search that is completing
	 * @param respCode
	 *            the response code that indicates the status of the transaction
	 */
	public void serviceSearchCompleted(int transID, int respCode) {
		/* Not used; locks are found by device inquiry */
	}

	/**
	 * Called when a device inquiry is completed.
	 * 
	 * The discType will be one of the following:
	 * 
	 * <UL>
	 * <LI> DiscoveryListener.INQUIRY_COMPLETED
	 * <LI> DiscoveryListener.INQUIRY_TERMINATED
	 * <LI> DiscoveryListener.INQUIRY_ERROR
	 * </UL>
	 * 
	 * <P>
	 * If an error occurred while attempting to RFCOMM connect, executing an
	 * Inquiry, or storing data on the device that was found then the discType will
	 * be set to INQUIRY_ERROR. This is to signal an unexpected systems error has
	 * happened and the Inquiry can not be started at this time.
	 * </P>
	 */
	public void inquiryCompleted(int discType) {
		notifySearchCompleted(discType);
	}
	private void notifyLockFound(String deviceIdentifier) {
		if (eventListener != null)
			eventListener.onLockFound(deviceIdentifier);
	}

	private void notifySearchCompleted(int inquiryCompletedStatus) {
		if (eventListener != null) {
			// Other discType values are ignored and reach no listener.
			switch (inquiryCompletedStatus) {
			case DiscoveryListener.INQUIRY_COMPLETED:
				Log.debug("INQUIRY_COMPLETED");
				eventListener.onSearchCompleted();
				break;
			case DiscoveryListener.INQUIRY_TERMINATED:
				// The search's time limit cancels the inquiry: what was found by then is the result.
				Log.debug("INQUIRY_TERMINATED");
				eventListener.onSearchCompleted();
				break;
			case DiscoveryListener.INQUIRY_ERROR:
				Log.debug("INQUIRY_ERROR");
				// Inquiry errors reach the listener as failure code 2.
				eventListener.onSearchFailed(2);
				break;
			}
		}
	}
	public void cancel() {
		// A cancelled inquiry ends with INQUIRY_TERMINATED, which is reported as a completed
		// search.
		agent.cancelInquiry(this);
	}
}
