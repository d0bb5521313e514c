// Stand-in for Google Mobile Ads' AdView (ad service, not rebuilt here): once loaded, a full-width,
// 50dp-high solid bar with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Needs no size or unit id; the real AdView requires both.
	 */
	public void loadAd(AdRequest adRequest) {
		_Loaded = true;
		setText("Ad");
		requestLayout();
	}

	public void pause() {
	}

	public void resume() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = _Loaded ? Math.round(50 * getResources().getDisplayMetrics().density) : 0;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bar is drawn here because the mediation clears the view's background.
		canvas.drawColor(0xFF1565C0);
		super.onDraw(canvas);
	}

	private boolean _Loaded;
}
