// Stand-in for the Appodeal ad SDK's banner view: a plain coloured placeholder with a word on it,
// hidden until Appodeal.show puts a loaded banner in it.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView {
    BannerView(Context context, String text, int heightDp) {
        super(context);
        setText(text);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xff1565c0);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (heightDp * context.getResources().getDisplayMetrics().density));
        setVisibility(GONE);
    }
}
