/*
 * Stand-in for the Google Mobile Ads AdView, an ad service that can't be had here; nothing goes
 * to a network. loadAd answers as an ad network does, later, on the main thread: onAdLoaded to
 * the listener set by then. The view is a plain block with the word "Ad", measured to its AdSize.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	private final Runnable answer = new Runnable() {
		public void run() {
			Log.i("AdView", "ad loaded for " + adUnitId);
			if (adListener != null) {
				adListener.onAdLoaded();
			}
		}
	};

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// Ignores the request, needs no size or unit ID and never fails, unlike the real AdView,
		// which throws or reports onAdFailedToLoad.
		handler.post(answer);
	}

	// No ad refreshes here, so there is nothing to pause or resume.
	public void pause() {
	}

	public void resume() {
	}

	/** Drops an answer still pending. */
	public void destroy() {
		handler.removeCallbacks(answer);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.width * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getHeight() / 3f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.6f, paint);
	}
}
