package com.selvirio.dermlitex;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.nostra13.universalimageloader.utils.AESConstants;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Never started; it only holds static helpers the screens call.
 */
public class MainActivity extends Activity {

    /**
     * AES/CBC/PKCS5Padding with a 256-bit key, the SHA-256 of AESConstants.cryptoPass. A random
     * 16-byte IV goes in front of the cipher text and the whole is Base64 (NO_WRAP). When that
     * length is a multiple of 3, one filler byte is added so the text always ends in "=" padding,
     * the mark by which EditPatientActivity tells cipher text apart; decryptIt drops it.
     */
    public static String encryptIt(String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes("UTF-8"));

            int length = iv.length + encrypted.length;
            byte[] output = new byte[length % 3 == 0 ? length + 1 : length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptIt(String value) {
        try {
            byte[] input = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(input, 16));
            // Whole blocks only, which leaves out the filler byte.
            byte[] decrypted = cipher.doFinal(input, 16, (input.length - 16) / 16 * 16);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            return "error decrypting";
        }
    }

    /**
     * AES/CBC/PKCS5Padding keyed by the SHA-256 of AESConstants.cryptoPass, with the given IV: the
     * scheme of the patient fields and of the uploaded images (AppManager.encryptImage).
     */
    public static Cipher getCipher(int mode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(AESConstants.cryptoPass.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Grows the view from (almost) no height to its full height, making it visible first.
     */
    public static void expand(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // 1 rather than 0: some platform versions cancel animations of a view with no height.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        v.startAnimation(animation);
    }

    /**
     * Shrinks the view to no height, then hides it.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        v.startAnimation(animation);
    }
}
