/*
 * Opens a store page chosen by a string resource, with the store picked by device type through
 * MarketLauncher.
 */
package com.quaneza.app;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1607143737_0b62ececde {

    public void runIntent(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        Resources r = appContext.getResources();
        String value = r.getString(R.string.Googleplay_1607143737_0b62ececde_sublink);
        // Amazon devices use the ID returned by getAmazonId, and an empty ID shows a toast
        // instead.
        if(MarketLauncher.isAmazonDevice()) {
            String appId = MarketLauncher.getAmazonId(value);
            if(appId.length() > 0) {
                MarketLauncher.openMarketLink(ctx, "amzn://apps/" + appId,
                    "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketLauncher.isSamsungDevice()) {
            // A Samsung lookup that yields null or an empty URI opens nothing and shows no
            // message.
            String uri = MarketLauncher.getSamsungId(ctx, value);
            if(uri != null && !uri.equals("")) {
                MarketLauncher.openMarketLink(ctx, uri, uri);
            }
        } else {
            // The web form follows the prefix. "details?" and "developer?" go under the apps path
            // over http, "dev?" under it over https, and others under the store root.
            MarketLauncher.openMarketLink(ctx, "market://" + value,
                (value.startsWith("details?") || value.startsWith("developer?"))?"http://play.google.com/store/apps/" + value:(value.startsWith("dev?")?"https://play.google.com/store/apps/" + value : "http://play.google.com/store/" + value));
        }
    }
}
