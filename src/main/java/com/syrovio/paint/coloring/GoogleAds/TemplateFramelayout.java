/*
 * A FrameLayout that holds the native ad set on it; its only constructor is the inflation one,
 * taking attributes.
 */
package com.syrovio.paint.coloring.GoogleAds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The frame a native ad is shown in.
 */
public class TemplateFramelayout extends FrameLayout {
    public NativeAd nativeAd;

    public TemplateFramelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Only stores the reference; nothing here renders the ad.
        this.nativeAd = nativeAd;
    }
}
