/*
 * Produces a fingerprint of the signing certificates of the app behind the current Unity activity.
 * It reads the package's signatures, parses each as an X.509 certificate, appends each
 * certificate's signature bytes in turn and hashes the combined bytes with MD5. On a lookup,
 * parsing or digest failure, or when there are no signatures, it returns a fixed array of the same
 * 16-byte length instead.
 */
package com.calrilin.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class Signature {
    public static byte[] getSignatureHash() {
        String tag = Signature.class.getName();

        // This fallback has the same length as an MD5 digest, so a caller cannot tell success from
        // failure by the array's size.
        byte[] failedResult = new byte[]{ 0x10, 0x5f, (byte) 0xff, 0x72, (byte) 0xe3, (byte) 0xa1, (byte) 0xe7, 0x11, (byte) 0x8c, 0x12, 0x68, 0x2d, (byte) 0x83, (byte) 0xce, 0x1b, (byte) 0xb0 };

        // The activity is dereferenced at once, so Unity must already have set currentActivity
        // before this is called.
        Activity a = UnityPlayer.currentActivity;
        final PackageManager pm = a.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "package " + a.getPackageName() + " was not found", e);
            return failedResult;
        }

        byte[] concatSignature = new byte[0];

        for (android.content.pm.Signature signature : packageInfo.signatures) {
            byte[] byteArray = signature.toByteArray();
            Log.i(tag, "raw Signature: " + byteArrayToHex(byteArray));
            CertificateFactory certificateFactory;
            X509Certificate x509Certificate;

            try {
                ByteArrayInputStream is = new ByteArrayInputStream(byteArray);
                certificateFactory = CertificateFactory.getInstance("X509");
                x509Certificate = (X509Certificate) certificateFactory.generateCertificate(is);
            } catch (CertificateException e) {
                Log.e(tag, "Signature can't be obtained", e);
                return failedResult;
            }

            // Only each certificate's signature value goes into the hash, not the whole encoded
            // certificate. Bytes are appended in the order packageInfo.signatures lists them, so
            // that order changes the resulting digest.
            byteArray = x509Certificate.getSignature();
            Log.i(tag, "Signature: " + byteArrayToHex(byteArray));

            concatSignature = concat(concatSignature, byteArray);
        }

        byte[] hashSignature = new byte[0];

        // With an empty signatures array the loop appends nothing, this block is skipped and the
        // fallback is returned.
        if (concatSignature.length != 0) {
            MessageDigest md = null;

            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                Log.e(tag, "MD5 instance can't be obtained", e);
                return failedResult;
            }

            hashSignature = md.digest(concatSignature);

            Log.i("A", "signatures MD5 hash: " + byteArrayToHex(hashSignature));
        }

        return (hashSignature.length > 0 ? hashSignature : failedResult);
    }

    // 64-bit FNV-1a hash
    private static long hash64(byte[] item) {
        long h = -3750763034362895579L;
        for (int i = 0; i < item.length; ++i) {
            h ^= (long) item[i];
            h *= 1099511628211L;
        }
        return h;
    }

    /**
     * Returns a new array and leaves both inputs unchanged. For example, with a of length 3 and b
     * of length 2, copyOf makes 5 slots holding a in 0..2, and arraycopy fills 3..4 from b.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] concat = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, concat, a.length, b.length);
        return concat;
    }

    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a) {
            // %02x pads to two lowercase hex digits and prints a negative byte as its unsigned
            // value, so (byte) 0xa1 becomes "a1" rather than a sign-extended form.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
