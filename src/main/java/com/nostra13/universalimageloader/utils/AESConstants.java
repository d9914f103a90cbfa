/*
 * Exposes one public, non-final static string that any code may read or reassign.
 */
package com.nostra13.universalimageloader.utils;

public class AESConstants {

    public static String cryptoPass = "YOUR_CRYPTO_PASS";
}
