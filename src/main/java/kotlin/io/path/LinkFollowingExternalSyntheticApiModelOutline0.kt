/*
 * Top-level functions that forward one call to an Android platform or widget API. They build a
 * notification channel group or file-system exception, read an autofill id, cast to a
 * render-process client, and pass focus, handwriting, autofill or audio-focus settings to views.
 * They share no state and need no call order; the annotation fixes the JVM class name that holds
 * them.
 */
@file:JvmName("LinkFollowing\$\$ExternalSyntheticApiModelOutline0")

package kotlin.io.path

import android.app.NotificationChannelGroup
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.webkit.WebViewRenderProcessClient
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout
import com.unity3d.services.ads.video.VideoPlayerView
import java.nio.file.FileSystemException

fun m(id: String?, name: CharSequence?): NotificationChannelGroup = NotificationChannelGroup(id, name)

fun m(layout: TextInputLayout): AutofillId? = layout.getAutofillId()

/**
 * A null value passes through as null, while a non-null value of another type throws
 * ClassCastException.
 */
fun m(value: Any?): WebViewRenderProcessClient? = value as WebViewRenderProcessClient?

fun m(file: String?): FileSystemException = FileSystemException(file)

fun m() {}

fun m(view: NavigationBarItemView, enabled: Boolean) {
    view.setDefaultFocusHighlightEnabled(enabled)
}

fun m(bar: SearchBar, runnable: Runnable?) {
    bar.setHandwritingDelegatorCallback(runnable)
}

fun m(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
    layout.onProvideAutofillStructure(structure, flags)
}

fun m(view: VideoPlayerView, focusRequest: Int) {
    view.setAudioFocusRequest(focusRequest)
}

/**
 * Given a distinct name because its parameter list matches the autofill-structure overload above,
 * so a shared name would clash.
 */
fun `m$1`(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
    layout.onProvideAutofillVirtualStructure(structure, flags)
}
