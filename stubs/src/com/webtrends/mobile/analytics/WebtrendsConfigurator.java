// Stand-in for Webtrends mobile analytics: the configuration call only; nothing is collected or sent.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

    public static void ConfigureDC(Context context) {
    }
}
