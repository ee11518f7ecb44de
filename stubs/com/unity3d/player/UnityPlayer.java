/*
 * STAND-IN for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt): holds the
 * current activity and records each message sent to the game, where the example and the tests read it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message sent to the game, as "gameObject|function|text", in order. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String function, String text) {
        messages.add(gameObject + "|" + function + "|" + text);
    }
}
