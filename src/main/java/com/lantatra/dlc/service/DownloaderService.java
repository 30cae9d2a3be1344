/*
 * Runs the DLC downloads as a started and bound Android service. Each start command adds the DLCs
 * from the intent extras to a shared DownloaderServicesHelper and starts it. While the service
 * lives, a broadcast receiver passes wifi changes on to the helper's element handler so downloads
 * can react to connectivity. Bound clients send priority updates as Messenger messages. When the
 * helper reports completion, the receiver is unregistered and the service stops itself.
 */
package com.lantatra.dlc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.FilesPriorityParcelable;
import com.lantatra.dlc.connection.ConnectionStatus;

public class DownloaderService extends Service {

	private DownloaderServicesHelper helper;

	private BroadcastReceiver wifiStatusReceiver;

	/**
	 * Bound clients get this messenger's binder from onBind; its messages are handled by
	 * DownloaderHandler.
	 */
	private Messenger messenger = new Messenger(new DownloaderHandler());

	/**
	 * @see Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Extension.debug("DownloaderService started");
		// Registered before the helper exists, so a broadcast arriving first finds helper still
		// null inside onReceive.
		createWifiStatusReceiver();
		helper = new DownloaderServicesHelper(this, new DownloaderServicesHelper.DownloaderHelperCallbacks() {
			@Override
			public void OnDownloaderComplete() {
				// Null means completion already ran once, so the receiver is not unregistered
				// twice.
				if (wifiStatusReceiver != null) {
					Extension.debug("DownloaderService finished");
					try {
						unregisterReceiver(wifiStatusReceiver);
					} catch (IllegalArgumentException e) {
						Extension.warn(e.toString());
					}
					wifiStatusReceiver = null;
				}
				// onDestroy then sees wifiStatusReceiver as null and skips the receiver and
				// helper.stop cleanup.
				stopSelf();
			}
		});
	}

	/**
	 * Broadcast receiver which handle wifi changes
	 */
	private void createWifiStatusReceiver() {
		final Service service = this;
		wifiStatusReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Extension.debug("wifi has changed, status: %b", ConnectionStatus.isWifiEnabled(service));
				DLCElementsHandler dlcElementsHandler = helper.getDLCElementsHandler();
				if (dlcElementsHandler != null) {
					dlcElementsHandler.handleConnectionStatus();
				} else {
					Extension.warn("dlcElementsHandler unavailable on BroadcastReceiver's onReceive method");
				}
			}
		};
		// The same receiver is registered for both wifi actions, so either change triggers
		// handleConnectionStatus.
		this.registerReceiver(wifiStatusReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
		this.registerReceiver(wifiStatusReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/**
	 * @see Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Extension.debug("onStartCommand");
		// Extras must carry a "dlcsData" JSON string; each new start command adds more DLCs to the
		// same helper.
		helper.addDLCs(intent.getExtras());
		helper.init();
		// If the process is killed, the system restarts the service with the last intent, so
		// addDLCs receives its extras again.
		return START_REDELIVER_INTENT;
	}

	/**
	 * @see Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Extension.debug("DownloaderService has been destroyed");
		// Destroyed before every download completed: release the receiver and stop the downloads.
		if (wifiStatusReceiver != null) {
			unregisterReceiver(wifiStatusReceiver);
			wifiStatusReceiver = null;
			// The helper is stopped only when completion has not already run, because completion
			// clears the receiver.
			helper.stop();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Extension.debug("onBind");
		return messenger.getBinder();
	}

	/**
	 * allow communication with service
	 */
	@SuppressLint("HandlerLeak")
	class DownloaderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Message code 1 carries a new priority map under "filesPriorityMap"; any other
				// code is ignored.
				case 1:
					Extension.debug("Received priority file message");
					Bundle data = msg.getData();

					/** set class loaders of classes before parsing from bundle*/
					data.setClassLoader(FilesPriorityContainerParcelable.class.getClassLoader());
					data.setClassLoader(FilesPriorityParcelable.class.getClassLoader());
					data.setClassLoader(FileDownloadPriority.class.getClassLoader());

					// The container is unpacked into the same map shape the helper passes on to
					// DLCElementsHandler.setFilesPriority.
					FilesPriorityContainerParcelable parcel = data.getParcelable("filesPriorityMap");

					helper.setFilesPriority(parcel.getMap());

					break;
				default:
					break;
			}
		}
	}
}
