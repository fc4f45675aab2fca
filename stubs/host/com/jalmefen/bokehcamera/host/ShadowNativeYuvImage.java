/*
 * Stand-in for the device's JPEG encoder of camera frames: Robolectric has no YuvImage shadow, so
 * this one lets YuvImage run the host's own native encoder (graphicsMode=NATIVE).
 */
package com.jalmefen.bokehcamera.host;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implements;

@Implements(value = YuvImage.class, callNativeMethodsByDefault = true)
public class ShadowNativeYuvImage {
}
