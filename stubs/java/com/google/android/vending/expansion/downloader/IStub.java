// Stand-in for the APK expansion downloader library's IStub: connects a downloader screen (its
// IDownloaderClient) to the download service's state reports.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);
}
