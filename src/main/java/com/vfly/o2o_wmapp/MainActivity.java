/*
 * Cordova host activity that stores each newly created instance in a static field for plugins to
 * fetch, then loads the launch URL.
 */
package com.vfly.o2o_wmapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    private static MainActivity mainActivity;

    //插件通过它取得主Activity
    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before startup continues, so getMainActivity returns this instance while the
        // page loads.
        mainActivity = this;
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
