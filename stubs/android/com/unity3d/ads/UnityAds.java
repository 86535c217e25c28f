// Stand-in for Unity Ads (an ad service, not rebuilt): initialize reports the service ready,
// later on the main thread, as the service does. It shows no ads.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum UnityAdsError {}

    public enum FinishState {}

    public static void initialize(Activity activity, final String gameId, final IUnityAdsListener listener, boolean testMode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsReady(gameId);
            }
        });
    }
}
