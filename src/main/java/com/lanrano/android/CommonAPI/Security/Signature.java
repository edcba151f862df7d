/*
 * Computes a SHA-1 fingerprint of the running app's signing certificate and returns it as text
 * built by Utility.byte2HexFormatted. The package comes from the main activity held by
 * PlatformManager. Both the package query and the way signers are read depend on the SDK level,
 * because from API 28 signer data sits in signingInfo. Failures along the way are logged or
 * printed and end in a null result rather than an exception.
 */
package com.lanrano.android.CommonAPI.Security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrano.android.Common.Debug;
import com.lanrano.android.Common.Platform.PlatformManager;
import com.lanrano.android.Common.Utility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Signature
{
    /**
     * Returns null when there is no main activity, when package info can't be read, or when the
     * certificate can't be parsed. The digest step can also leave the result null.
     */
    public static String __getPackageSignature()
    {
        Debug.Log("CommonAPI", "GetPackageSignature");
        Context context = PlatformManager.getMainActivity();
        if(context == null)
        {
            Debug.Log("CommonAPI", "context is null");
            return null;
        }

        String PACKAGE_NAME = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        // Starts as null so that a NameNotFoundException, which is only printed, falls through to
        // the null check below.
        PackageInfo packageInfo = null;
        android.content.pm.Signature[] signatures;
        try
        {
            // API level 28 이후 (SDK >= 28 Android 9 Pie)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo = pm.getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNING_CERTIFICATES);
            else
                packageInfo = pm.getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (packageInfo == null)
        {
            Debug.Log("CommonAPI", "packageInfo is null");
            return null;
        }
        Debug.Log("Utility", packageInfo.packageName);

        // API level 28 이후 (SDK >= 28 Android 9 Pie)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        else
            signatures = packageInfo.signatures;

        // Only the first signer's encoded certificate is parsed and fingerprinted.
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);

        CertificateFactory cf = null;
        try
        {
            // If this lookup fails, cf stays null. The NullPointerException that
            // generateCertificate then raises is caught below, so the method returns null.
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e)
        {
            e.printStackTrace();
        }

        X509Certificate c = null;
        try
        {
            c = (X509Certificate) cf.generateCertificate(input);
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        if(c == null)
            return null;

        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate, not only its public key as the
            // variable name suggests.
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = Utility.byte2HexFormatted(publicKey);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        // A null here means the SHA1 digest was unavailable or re-encoding the certificate failed.
        return hexString;
    }
}
