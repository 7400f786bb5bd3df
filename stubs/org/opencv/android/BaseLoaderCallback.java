// Stand-in for OpenCV's Android loader callback: a status other than SUCCESS ends the activity.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private final Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    public void onManagerConnected(int status) {
        if (status != SUCCESS && mAppContext instanceof Activity) {
            ((Activity) mAppContext).finish();
        }
    }
}
