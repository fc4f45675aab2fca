/*
 * Stand-in for OpenCV's Android loader, which is not served for the JVM. It loads the native
 * library that the org.openpnp:opencv package carries for this machine.
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    /**
     * Loads the OpenCV natives. Returns false when they cannot be loaded.
     */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
