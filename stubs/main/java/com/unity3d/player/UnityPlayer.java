package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's receiving end (not the engine): UnitySendMessage prints each
 * message and keeps it as "gameObject.method message" so a run can read what the game received.
 */
public class UnityPlayer {

    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only prints and records; Unity delivers it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        System.out.println("[Unity] " + line);
        MESSAGES.add(line);
    }
}
