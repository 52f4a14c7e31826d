package com.SolsaZa.Ilissa;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the store links. This build is for the Play store.
 */
final class StoreHelper {
    static boolean isAmazonStore() {
        return false;
    }

    static boolean isAlternativeStore() {
        return false;
    }

    // "details?id=<package>" -> "android?p=<package>" (the Amazon app link); "" for any other link
    static String toAmazonAppId(String link) {
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    // The store's web page for a link
    static String resolveStoreLink(Context context, String link) {
        return (link.startsWith("details?") || link.startsWith("developer?") ? "http://play.google.com/store/apps/" : "http://play.google.com/store/") + link;
    }

    // Opens uri, or fallbackUri when no app handles uri
    static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
