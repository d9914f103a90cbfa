/*
 * Holds one Bitmap in a static package-private field, shared across the process; it starts as
 * null.
 */
package com.selvirio.dermlitex;

import android.graphics.Bitmap;

public class PassBitmap {

    static Bitmap BITMAP = null;
}
