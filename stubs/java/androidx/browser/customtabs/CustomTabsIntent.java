// Stand-in for androidx CustomTabsIntent: opens a url with a plain ACTION_VIEW intent.
package androidx.browser.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CustomTabsIntent {
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class Builder {
        public CustomTabsIntent build() {
            // Adds no Custom Tabs session extra, unlike the androidx Builder, which always adds
            // one.
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
