/*
 * Stand-in for the ad service's banner view (the real ad SDK is not to be had here and is not
 * rebuilt). A plain view that a layout can hold; loadAd asks nothing of anyone and only logs the
 * request under the tag "AdView".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * This stub is a plain View, whereas the SDK's AdView is a ViewGroup.
 */
public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd");
	}
}
