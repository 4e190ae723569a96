/*
 * Runs the slideshow only while the screen is in front: each onResume starts a fresh
 * SlideShowWorker thread feeding the handler, and onPause stops it and drops its queued messages,
 * so no frame is shown after leaving.
 */
package com.braneno.goodfonandroid.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.handler.SlideShowHandler;
import com.braneno.goodfonandroid.threads.SlideShowWorker;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * Shows the wallpapers of the catalog given in the "catalog" extra one after another, with the
 * SlideShowHandler animation named in the "animation" extra, while the screen is in front.
 */
public class SlideShowActivity extends Activity {
	private SlideShowHandler handler;
	private SlideShowWorker worker;
	private int catalog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slideshow);
		GoodFonActivityMain.initStores(this);
		catalog = getIntent().getIntExtra("catalog", 0);
		// An empty catalog finishes before the handler exists; a null handler then keeps onResume
		// from starting a worker.
		if (LinksHolder.getInstance().getSize(catalog) == 0) {
			Utils.alert(this, R.string.slideshow_empty);
			finish();
			return;
		}
		final ImageView imageView = (ImageView) findViewById(R.id.slideshow_image);
		handler = new SlideShowHandler(imageView, this);
		final String animation = getIntent().getStringExtra("animation");
		// Without the extra, the random animation is used.
		handler.setAnimation(animation != null ? animation : SlideShowHandler.SlideShowAnimations.random.name());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (handler != null) {
			worker = new SlideShowWorker(catalog, handler);
			new Thread(worker).start();
		}
	}

	@Override
	protected void onPause() {
		if (worker != null) {
			worker.stop();
			worker = null;
			// Messages the stopped worker already posted would still show frames, so they are
			// removed.
			handler.removeCallbacksAndMessages(null);
		}
		super.onPause();
	}
}
