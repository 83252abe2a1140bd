// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (firebase-dynamic-links, not
// served at a fitting version). With no Dynamic Links server to shorten it, the "short" link of
// the stand-in is the full long link, which carries every parameter; the preview link is the
// same link with d=1, the documented flag that opens the link's flowchart/preview.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();
}
