// Stand-in for the APK expansion downloader library's DownloaderService: a Service that asks the licence
// server for the expansion files. The stand-in server always refuses, so each start ends in
// STATE_FAILED_UNLICENSED: getDownloaderState() returns it and connected IDownloaderClients are told.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService(stand-in)";
    /** Extra of the start intent holding the caller's PendingIntent (or Intent) for its screen. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final List<IDownloaderClient> clients = new CopyOnWriteArrayList<>();
    private static volatile int state = IDownloaderClient.STATE_IDLE;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** The latest download state (STATE_IDLE until a service start has run). */
    public static int getDownloaderState() {
        return state;
    }

    /**
     * NO_DOWNLOAD_REQUIRED when the main expansion file for this version is already saved; otherwise
     * starts serviceClass (the licence check comes first) and returns LVL_CHECK_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, Parcelable notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String name = Helpers.getExpansionAPKFileName(context, true, versionCode);
        if (new File(Helpers.generateSaveFileName(context, name)).exists()) {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
        Intent start = new Intent(context, serviceClass);
        start.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(start);
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    public static void addClient(IDownloaderClient client) {
        clients.add(client);
        client.onDownloadStateChanged(state);
    }

    public static void removeClient(IDownloaderClient client) {
        clients.remove(client);
    }

    private static void setState(int newState) {
        state = newState;
        Log.d(TAG, "state " + newState);
        for (IDownloaderClient client : clients) {
            client.onDownloadStateChanged(newState);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            Log.w(TAG, e);
        }
        if (!LicenceServer.checkAccess(this, versionCode, getPublicKey(), getSALT())) {
            Log.w(TAG, "not licensed; no retry alarm for " + getAlarmReceiverClassName());
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        } else {
            // No download server is reachable from here.
            setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
