/*
 * A Unity host activity that gives each activity result to the billing plugin first, so the
 * purchase flow launched with RC_REQUEST can finish. Any result the plugin does not claim goes on
 * to the Unity player activity.
 */
package com.mitavo.iabplugin;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class IABUnityPlayerActivity extends UnityPlayerActivity {
    static final String TAG = "UnityIAB";


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!IABPurchase.handleActivityResult(requestCode, resultCode, data)) {
            // Here you could handle other activity results meant for other parts of your game.
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

}
