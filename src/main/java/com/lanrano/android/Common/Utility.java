package com.lanrano.android.Common;

public class Utility
{
    /**
     * Formats bytes as upper-case hex pairs joined by ':', the form keytool prints a fingerprint
     * in (AB:01:...).
     */
    public static String byte2HexFormatted(byte[] arr)
    {
        StringBuilder str = new StringBuilder(arr.length * 3);
        for (int i = 0; i < arr.length; i++)
        {
            if (i > 0)
                str.append(':');
            str.append(String.format("%02X", arr[i] & 0xff));
        }
        return str.toString();
    }
}
