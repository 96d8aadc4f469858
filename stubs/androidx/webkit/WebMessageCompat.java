// Stand-in for androidx.webkit, which no registry reached here serves: only what the app calls.
package androidx.webkit;

/** A message posted by the page; the stand-in carries strings only. */
public class WebMessageCompat {
    public static final int TYPE_STRING = 0;

    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    /**
     * Always TYPE_STRING here, whereas androidx messages can also be array buffers.
     */
    public int getType() {
        return TYPE_STRING;
    }

    public String getData() {
        return data;
    }
}
