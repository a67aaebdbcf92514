/*
 * Stand-in for the Facebook Audience Network SDK, which is not served here: a network that always
 * fills, with no network access. Only the members that the app calls.
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceHash) {
        testDevices.add(deviceHash);
    }
}
