package com.selvirio.dermlitex;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Never started. GalleryPreviewActivity writes these fields when comingFrom is "TestActivity".
 */
public class TestActivity extends Activity {

    public static boolean commingFromCamera = false;
    public static String photoPath = "";
    public static String photoPathTile = "";
    public static String isArea = "";
    public static Bitmap bitmapLarge;
}
