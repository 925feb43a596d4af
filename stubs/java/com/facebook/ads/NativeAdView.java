// Stand-in for the Audience Network SDK: no network; renders a loaded native ad in a template.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView {
    public enum Type {
        /**
         * Only HEIGHT_400 exists in this stub, while the real Type offers other heights too.
         */
        HEIGHT_400(400);

        final int height;

        Type(int height) {
            this.height = height;
        }
    }

    /** A column of the ad's icon, title, social context and call to action, type.height dp high. */
    public static View render(Context context, NativeAd ad, Type type) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumHeight((int) (type.height * context.getResources().getDisplayMetrics().density));
        AdIconView icon = new AdIconView(context);
        layout.addView(icon, 120, 120);
        TextView title = new TextView(context);
        title.setText(ad.getAdvertiserName());
        layout.addView(title);
        TextView social = new TextView(context);
        social.setText(ad.getAdSocialContext());
        layout.addView(social);
        Button action = new Button(context);
        action.setText(ad.getAdCallToAction());
        layout.addView(action);
        List<View> clickable = new ArrayList<>();
        clickable.add(title);
        clickable.add(action);
        ad.registerViewForInteraction(layout, icon, clickable);
        return layout;
    }
}
