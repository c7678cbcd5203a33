// Stand-in for the fallback ad SDK's banner view: a plain coloured placeholder with a word on it. It
// loads its (local) content on the main looper's next turn and is ready from then on.
package com.ads.fallback;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

public class FallbackBannerView extends TextView {
    private boolean ready;

    public FallbackBannerView(Activity activity) {
        super(activity);
        new Handler(activity.getMainLooper()).post(() -> {
            setText("Fallback ad");
            setTextColor(Color.BLACK);
            setBackgroundColor(0xffffb300);
            setGravity(Gravity.CENTER);
            ready = true;
        });
    }

    public boolean isReady() {
        return ready;
    }
}
