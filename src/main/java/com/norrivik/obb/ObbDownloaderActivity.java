/*
 * Decides at creation whether a download is needed. It asks the downloader service to start,
 * giving it a pending intent that reopens this screen. If the result is no download required, it
 * hands straight to the game. Otherwise a status text becomes the content and a stub is created.
 * onStart and onStop connect and disconnect the stub, so states reach onDownloadStateChanged only
 * while the screen is visible, and a completed state starts the game.
 */
package com.norrivik.obb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.norrivik.coffeef2p.CoffeeF2P;
import com.norrivik.thirdpartylibs.R;

/**
 * Hands over to the game when the main expansion file is in place; otherwise starts the
 * downloader service and shows its state, including a refused licence check.
 */
public class ObbDownloaderActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "ObbDownloaderActivity";

    private IStub mDownloaderClientStub = null;
    private TextView mStatusText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This starts as a value other than NO_DOWNLOAD_REQUIRED, so a failed package lookup falls
        // through to the download screen instead of the game.
        int startResult = DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
        try {
            Intent notifierIntent = new Intent(this, getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 23 the pending intent is marked immutable; on older versions no extra flag
            // is used.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find own package", e);
        }

        if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            startGame();
            return;
        }

        mStatusText = new TextView(this);
        mStatusText.setText(R.string.obb_downloading);
        setContentView(mStatusText);
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stub is null when onCreate already handed over to the game, so there is nothing to
        // connect.
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.connect(this);
    }

    @Override
    protected void onStop() {
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.disconnect(this);
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(TAG, "download state " + newState);
        // mStatusText is always set when the stub exists, and states arrive only through the
        // connected stub, so the branches below can use it.
        if (newState == STATE_COMPLETED) {
            startGame();
        } else if (newState == STATE_FAILED_UNLICENSED) {
            mStatusText.setText(R.string.obb_unlicensed);
        } else if (newState >= STATE_FAILED_FETCHING_URL) {
            mStatusText.setText(R.string.obb_download_failed);
        }
    }

    private void startGame() {
        // The game takes this screen's place in the back stack.
        startActivity(new Intent(this, CoffeeF2P.class));
        finish();
    }
}
