// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK 20.x, not served at a
// fitting version). The error every load of the ads stand-in reports: there is no ad server, so
// loads end with AdRequest.ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

/**
 * Has no getResponseInfo, which the SDK's LoadAdError adds.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
