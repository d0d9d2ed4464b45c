package com.ixvelin.aghanimachhor5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store pages for Market60519: tells which store the device has and makes its links from a
 * Google Play sublink such as "details?id=com.example.app".
 */
public final class MarketLinkOpener {

    private MarketLinkOpener() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Huawei and Honor devices ship AppGallery as their own store.
     */
    public static boolean isSecondaryStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The app id of a "details?" sublink, up to any "&", or "" when it holds none.
     */
    private static String appId(String sublink) {
        int start = sublink.startsWith("details?") ? sublink.indexOf("id=") : -1;
        if (start < 0) {
            return "";
        }
        String id = sublink.substring(start + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /**
     * The Amazon Appstore part that follows "amzn://apps/" or "http://www.amazon.com/gp/mas/dl/",
     * or "" when the sublink holds no app id.
     */
    public static String extractId(String sublink) {
        String id = appId(sublink);
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /**
     * The AppGallery link of the app, or null when the sublink holds no app id or nothing on the
     * device opens the link.
     */
    public static String extractId(Context context, String sublink) {
        String id = appId(sublink);
        if (id.length() == 0) {
            return null;
        }
        String link = "appmarket://details?id=" + id;
        return context.getPackageManager().resolveActivity(view(context, link), 0) != null ? link : null;
    }

    private static Intent view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens uri, or fallbackUrl where nothing on the device opens uri.
     */
    public static void open(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(view(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(context, fallbackUrl));
        }
    }
}
