/*
 * Static helpers: the private preferences file that holds the stored login, two AlertDialog
 * shortcuts whose buttons use the app's string resources, and the hardware address that ApiClient
 * adds to panel requests.
 */
package com.s9h.family97;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.net.NetworkInterface;
import java.util.Collections;

public class AppUtils {

    /**
     * The app's one preferences file, "pref".
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * A null listener on OK just closes the dialog.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, okListener)
                .setNegativeButton(R.string.txt_cancel, cancelListener)
                .show();
    }

    /**
     * The hardware address of the first network interface that has one, as "AA:BB:CC:DD:EE:FF",
     * or an empty string when none can be read.
     */
    public static String getMacAddress(Context context) {
        try {
            // The first interface in the order the system lists them wins. If getNetworkInterfaces
            // returns null, Collections.list throws, the catch swallows it and the result is
            // empty.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // %02X prints a byte as unsigned hex, so -86 becomes AA and 5 becomes 05.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }
}
