// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (firebase-dynamic-links, not
// served at a fitting version). Builds links locally (see DynamicLink.Builder) and reads them
// back: getDynamicLink(intent) gives the deep link held in the "link" query parameter of the
// opened Dynamic Link (the long-link form the stand-in builds). A URL without that parameter is
// not a Dynamic Link, so the task succeeds with a null result, as the SDK does for such intents.
// Tasks are real play-services Tasks.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String deepLink = null;
        if (data != null && data.isHierarchical()) {
            deepLink = data.getQueryParameter(DynamicLink.KEY_LINK);
        }
        if (deepLink == null || deepLink.isEmpty()) {
            return Tasks.forResult(null);
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(deepLink)));
    }
}
