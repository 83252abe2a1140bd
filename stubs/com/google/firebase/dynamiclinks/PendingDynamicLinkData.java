// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (firebase-dynamic-links,
// not served at a fitting version). The deep link that an opened Dynamic Link carries.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
