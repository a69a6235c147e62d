/*
 * Checks that Signature.getSignatureHash gives 16 bytes that depend on the package's signing
 * certificates and their order, and a fixed value when there are none. The certificates are set in
 * the package info that Robolectric's package manager serves, after an MFUnityPlayerActivity is
 * created, and the hash is read again after each change.
 */
package com.calrilin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.calrilin.unityplayer.MFUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    // Two self-signed certificates (CN=shooter, CN=game), DER in base64.
    private static final String FIRST = "MIIBPDCB46ADAgECAggKm9q6PmWnPzAKBggqhkjOPQQDAjASMRAwDgYDVQQDEwdzaG9vdGVyMCAXDTI2MTIxMjIxNTcwN1oYDzIxMjYxMTE4MjE1NzA3WjASMRAwDgYDVQQDEwdzaG9vdGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEDmtVYcryQWvma7nMM58cGtZQO08OW6ePiMjSHwSqVr3zdmer+jzkJxuVAnR+6QocSrTo7pqWeI2bG3JnMCQawqMhMB8wHQYDVR0OBBYEFHGUSnNHZsR8/TY1OS8n7dDwBPeQMAoGCCqGSM49BAMCA0gAMEUCIQDPbHO5yxJnuHKZAIW/+Tln8ox+banSidMX9uNSbUvpcAIgF8Co5sj3FQBz6EQHZSJYPmbEJ+sGXjc56OPcM2DFHtI=";
    private static final String SECOND = "MIIBNzCB3qADAgECAgkA1NT5/Ts1JcgwCgYIKoZIzj0EAwIwDzENMAsGA1UEAxMEZ2FtZTAgFw0yNjEyMTIyMTU3MTBaGA8yMTI2MTExODIxNTcxMFowDzENMAsGA1UEAxMEZ2FtZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABLKLtWWpiB2cf8QTTvED7VOZMIM9VZitQ6UrreqxjSc44XBx6Hslr8a9mqge6KiJKWa56lZY9x/rTgBiN6SmTdCjITAfMB0GA1UdDgQWBBS3G4+6hA1Mm7aQiMk8OYwy6AhZCDAKBggqhkjOPQQDAgNIADBFAiBGQ+YxqC5DP0PCs+/wf4f/LmO6ibrtEAyJz1aF9FJM3gIhAM+FLXeYW6+1PaO+/rsPE4Yhkuu/mhHfjWcjXI896amM";

    /**
     * Decodes the base64 into DER bytes for the platform's Signature class, named in full because
     * this package has its own Signature.
     */
    private static android.content.pm.Signature signature(String base64) {
        return new android.content.pm.Signature(Base64.decode(base64, Base64.DEFAULT));
    }

    @Test
    public void hashesTheSigningCertificatesInOrderOrFallsBack() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Robolectric.buildActivity(MFUnityPlayerActivity.class).create();

        info.signatures = new android.content.pm.Signature[] { signature(FIRST), signature(SECOND) };
        // BigInteger with signum 1 reads the bytes as unsigned, and %032x keeps leading zeros, so
        // a first byte of 0x05 prints as 05 and the text stays 32 digits.
        assertEquals("572c9aeaf8aaf9b6d321bcb181ca11d1", String.format("%032x", new BigInteger(1, Signature.getSignatureHash())));
        info.signatures = new android.content.pm.Signature[] { signature(SECOND), signature(FIRST) };
        // The same two certificates in the other order give a different value, so their order
        // counts.
        assertEquals("7c4996330ff730c1a9f34862b62f7842", String.format("%032x", new BigInteger(1, Signature.getSignatureHash())));

        // With no certificates the method is expected to return the constant below.
        info.signatures = new android.content.pm.Signature[0];
        assertArrayEquals(new byte[] { 0x10, 0x5f, (byte) 0xff, 0x72, (byte) 0xe3, (byte) 0xa1, (byte) 0xe7, 0x11, (byte) 0x8c, 0x12, 0x68, 0x2d, (byte) 0x83, (byte) 0xce, 0x1b, (byte) 0xb0 },
                Signature.getSignatureHash());
    }
}
