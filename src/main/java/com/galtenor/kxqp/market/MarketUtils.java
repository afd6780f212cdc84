/*
 * Opens an app's store listing through a market: URI with ACTION_VIEW, and falls back to a fixed
 * web page when that launch throws, for example when no activity handles the URI.
 */
package com.galtenor.kxqp.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtils {

    public static void launchMarket(Context context,String packageName){
        try {
            launchMarketIntent(context,packageName);
        } catch (Exception e) {
            openWebsite(context,packageName);
            e.printStackTrace();
        }
    }

    /**
     * 跳转到应用商店
     * @param context
     * @param packageName
     */
    private static void launchMarketIntent(Context context,String packageName){
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        // Create a new intent to launch the app store
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NEW_TASK lets the launch work from a context that is not an activity, such as an
        // application context.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Start the intent
        context.startActivity(marketIntent);
    }

    private static void openWebsite(Context context,String packageName){
        // The package name is not part of this address, so the fallback always opens the same
        // page.
        Uri uri = Uri.parse("https://www.storefront.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
}
