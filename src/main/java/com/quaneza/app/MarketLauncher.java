package com.quaneza.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store pages on the store that the device has.
 */
final class MarketLauncher {

    private MarketLauncher() {
    }

    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @return the Amazon app link part "android?p=package" for a "details?id=package" sublink,
     * or "" when the sublink names no app
     */
    static String getAmazonId(String sublink) {
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * @return the Samsung store URI for a "details?id=package" sublink, or "" when the sublink
     * names no app
     */
    static String getSamsungId(Context context, String sublink) {
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    /**
     * Views uri, else fallbackUri when no app takes uri, else shows a toast.
     */
    static void openMarketLink(Context context, String uri, String fallbackUri) {
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String getPackageName(String sublink) {
        if (sublink != null && sublink.startsWith("details?")) {
            for (String parameter : sublink.substring("details?".length()).split("&")) {
                if (parameter.startsWith("id=")) {
                    return parameter.substring("id=".length());
                }
            }
        }
        return "";
    }
}
