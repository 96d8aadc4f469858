// Stand-in for androidx.webkit, which no registry reached here serves: only what the app calls.
package androidx.webkit;

/** The page's side of a message channel. The stand-in offers no replies. */
public abstract class JavaScriptReplyProxy {
}
