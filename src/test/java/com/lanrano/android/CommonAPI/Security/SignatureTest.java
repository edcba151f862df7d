/*
 * Checks Signature.__getPackageSignature through Robolectric's package manager. With the
 * certificate below set as the app's signing certificate, it must give that certificate's SHA-1
 * fingerprint. With no main activity, it must give null.
 */
package com.lanrano.android.CommonAPI.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;
import android.util.Base64;

import com.lanrano.android.Common.Platform.Engine;
import com.lanrano.android.Common.Platform.PlatformManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest
{
    // An X.509 certificate made with keytool for this test; keytool -printcert gives its SHA-1.
    private static final String CERTIFICATE = "MIIBRDCB7KADAgECAgkAz/nWeRDielYwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAxMLVGVzdCBTaWduZXIwIBcNMjYxMjE3MTQ1OTUzWhgPMjEyNjExMjMxNDU5NTNaMBYxFDASBgNVBAMTC1Rlc3QgU2lnbmVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEo85y1oYbFCIafB8klVg3U5WGdScQTwUUf1WnEcKDD16expns4iDWNmCNIo+Kgn5sTw+muDQrZgpVm//qD8zsFaMhMB8wHQYDVR0OBBYEFGgDizprg8qllLKRnypCjRk1QLcHMAoGCCqGSM49BAMCA0cAMEQCIFWCrqYmKEbwfHfOeQT/oaeX0et2+ecssIBL3wpPlM/1AiBg0IOM4oQV8q3p1pDO1MBzwza9TvUfhy/9hNmjTrhhFg==";

    @Test
    public void givesTheSha1FingerprintOfTheSigningCertificate()
    {
        // The Engine makes its activity PlatformManager's main activity, the value the second test
        // clears.
        Engine engine = new Engine();
        // The mutable package record lets the test set the signing info that the package manager
        // reports for this app.
        PackageInfo info = shadowOf(engine.activity.getPackageManager()).getInternalMutablePackageInfo(engine.activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new android.content.pm.Signature[] {
                new android.content.pm.Signature(Base64.decode(CERTIFICATE, Base64.DEFAULT)) });

        // Twenty upper-case hex bytes joined by colons, the form keytool prints a SHA-1 in.
        assertEquals("78:23:8E:7E:CD:7A:B2:A4:D1:F4:95:29:29:A0:85:ED:06:2E:5C:2C", Signature.__getPackageSignature());
    }

    @Test
    public void givesNullWithoutAnActivity()
    {
        // No Engine is made here, so the static activity left by an earlier test is cleared by
        // hand.
        PlatformManager.activity = null;
        assertNull(Signature.__getPackageSignature());
    }
}
