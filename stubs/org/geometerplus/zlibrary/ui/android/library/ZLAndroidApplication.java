// Stand-in for org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication (the FBReader
// library, not on Maven Central). The Application base class of the app (SApplication). The
// library sets itself up from its Application; the stand-in keeps the running instance so the
// stand-in ZLResource can read its strings from the app's resources.
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

public class ZLAndroidApplication extends Application {
    private static volatile ZLAndroidApplication ourInstance;

    /** The running application, or null before its onCreate. */
    public static ZLAndroidApplication Instance() {
        return ourInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ourInstance = this;
    }
}
