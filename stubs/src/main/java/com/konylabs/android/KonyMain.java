/*
 * Stand-in for the host app's runtime, which this project does not hold: an Activity that keeps
 * its application context when it is created, so that the SDK can reach the app's assets.
 */
package com.konylabs.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class KonyMain extends Activity {

    private static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
