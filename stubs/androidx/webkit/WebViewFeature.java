// Stand-in for androidx.webkit, which no registry reached here serves: only what the app calls.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    /** Only the feature that the stand-in provides is supported. */
    public static boolean isFeatureSupported(String feature) {
        // Fixed answer here; androidx asks the installed WebView.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
