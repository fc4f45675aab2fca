/*
 * Exposes files through the support library's FileProvider, adding no behaviour of its own.
 */
package com.jalmefen.bokehcamera;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
