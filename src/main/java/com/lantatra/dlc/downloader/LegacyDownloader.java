/*
 * Runs downloads by starting and binding DownloaderService, passing the DLC list as JSON text in
 * the start intent and sending priority updates over a Messenger once the service is bound. The
 * connection callback sets bound and the messenger, stop clears them, and updateFilesPriority
 * sends only while a messenger exists.
 */
package com.lantatra.dlc.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.service.DownloaderService;

import java.util.Map;

import org.json.JSONArray;

public class LegacyDownloader extends Downloader {
    
    /**
     * Set from bindService's return value in start, before onServiceConnected runs, so it is
     * already true while a connection is pending, which keeps start from binding twice.
     */
    private boolean bound;
    private Messenger serviceMessenger;
    
    public LegacyDownloader(Context context, Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
        super(context, dlcFilesPriorities);
    }
    
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Extension.debug("DLC service connected");
            bound = true;
            serviceMessenger = new Messenger(service);
            // Priorities gathered before the connection are sent at once here, because earlier
            // updateFilesPriority calls did nothing without a messenger.
            updateFilesPriority();
        }

        public void onServiceDisconnected(ComponentName className) {
            Extension.debug("DLC service disconnected");
            serviceMessenger = null;
            bound = false;
        }
    };
    
    @Override
    public void start(JSONArray dlcDataArray) {
        Bundle extras = new Bundle();
        extras.putString("dlcsData", dlcDataArray.toString());
        final Intent i = new Intent(context, DownloaderService.class);
        i.putExtras(extras);
        context.startService(i);
        if (!bound) {
            // startService keeps the service running apart from the binding, while bindService
            // supplies the Messenger channel; both use the same intent and extras.
            bound = context.bindService(i, connection, Context.BIND_AUTO_CREATE);
        }
    }
    
    @Override
    public void updateFilesPriority() {
        if (serviceMessenger != null && !dlcFilesPriorities.isEmpty()) {
            // what = 1: update files priority
            Message msg = Message.obtain(null, 1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("filesPriorityMap", FilesPriorityContainerParcelable.build(dlcFilesPriorities));
            msg.setData(bundle);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Extension.warn(e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void stop() {
        if (bound) {
            bound = false;
            serviceMessenger = null;
            Extension.debug("Unbinding DLC service");
            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered; it is caught and logged so that stop still finishes.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Extension.warn(e.toString());
            }
        }
    }
}
