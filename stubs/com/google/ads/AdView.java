/*
 * Stand-in for AdMob's AdView, an ad service's view that can't be had here: a plain empty view,
 * so that the main layout inflates. It shows and fetches no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void destroy() {
	}
}
