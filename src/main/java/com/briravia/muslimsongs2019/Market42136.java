/*
 * Same device-dependent store launch as Market42135, but driven by the Market42136_sublink
 * resource.
 */
package com.briravia.muslimsongs2019;

import android.content.Context;
import android.widget.Toast;

public class Market42136 {

    public void runIntent(Context context){

        // Reading through the application context keeps the lookup independent of the caller's own
        // resources.
        String defaultReference = context.getApplicationContext().getResources().getString(R.string.Market42136_sublink);

        if(MarketLauncher.isAmazonDevice()) {
            defaultReference = MarketLauncher.getAmazonId(defaultReference);
            // If the Amazon id is empty, only a short toast is shown.
            if(defaultReference.length() > 0) {
                MarketLauncher.openLink(context, "amzn://apps/" + defaultReference, "http://www.amazon.com/gp/mas/dl/" + defaultReference);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketLauncher.isSamsungDevice()) {
            defaultReference = MarketLauncher.getSamsungId(context, defaultReference);
            // Both null and empty ids end the call silently.
            if(defaultReference != null && !defaultReference.equals("")) {
                // The converted Samsung id is passed unchanged as both arguments.
                MarketLauncher.openLink(context, defaultReference, defaultReference);
            }
        } else {
            String webKey;
            if(!defaultReference.startsWith("details?") && !defaultReference.startsWith("developer?")) {
                webKey = "http://play.google.com/store/" + defaultReference;
            } else {
                webKey = "http://play.google.com/store/apps/" + defaultReference;
            }

            MarketLauncher.openLink(context, "market://" + defaultReference, webKey);
        }
    }
}
