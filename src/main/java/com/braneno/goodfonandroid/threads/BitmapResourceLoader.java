/*
 * Decodes one bundled drawable, chosen by its index in a fixed table, on a worker thread. It
 * stores the bitmap in the shared memory cache under the label and hands it to the UI thread for
 * the image view. The view and the activity are held weakly. The view's tag must equal the label
 * both before decoding and again on the UI thread, so a view that has since been given another
 * label is left alone. On any exception the memory cache is emptied and the whole run is tried
 * once more.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public class BitmapResourceLoader implements Runnable {
	
	/**
	 * Number of entries in the drawable table, assigned in the static block below once the array
	 * exists; usable ids run from 0 to RES_SIZE - 1.
	 */
	public final static int RES_SIZE;
	
	private final static int[] images = new int[] {
		R.drawable.hitech, R.drawable.abstravct, R.drawable.aviation, R.drawable.anime, R.drawable.town, R.drawable.woman, R.drawable.food,
		R.drawable.art, R.drawable.animals, R.drawable.games, R.drawable.interior, R.drawable.space, R.drawable.cats, R.drawable.macro,
		R.drawable.cars, R.drawable.minimalism, R.drawable.mans, R.drawable.music, R.drawable.mood, R.drawable.newyear, R.drawable.weapons,
		R.drawable.landscapes, R.drawable.holidays, R.drawable.nature, R.drawable.misc, R.drawable.rendering, R.drawable.situations,
		R.drawable.dog, R.drawable.sport, R.drawable.style, R.drawable.textures,
		R.drawable.fantasy, R.drawable.films, R.drawable.flowers, R.drawable.erotic
	};
	
	static {
		RES_SIZE = images.length;
	}
	
	private final Resources res;
	
	private final int id;
	
	private final String label;
	
	private final WeakReference<ImageView> imgViewRef;
	
	private final WeakReference<Activity> activityRef;
	
	private final String threadName = BitmapResourceLoader.class.getSimpleName();
	
	/**
	 * Set once the decoding has been tried again, so a failure that repeats ends the run.
	 */
	private boolean isRetried;
	
	public BitmapResourceLoader(final WeakReference<Activity> activityRef, final String label, final Resources resources, final int id, final ImageView imgView) {		
		this.res = resources;
		this.id = id;
		this.label = label;
		this.imgViewRef = new WeakReference<ImageView>(imgView);
		this.activityRef = activityRef;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(threadName);
		final ImageView imgView = imgViewRef.get();
		if (imgView!=null && label.equals(imgView.getTag())) {
			try {
				// The id indexes the table directly; an id outside 0..RES_SIZE - 1 throws inside
				// this try and is handled like a failed decode.
				final Bitmap bmp = BitmapFactory.decodeResource(res, images[id]);
				MemoryCache.getInstance().put(label, bmp);
				final Activity activity = activityRef.get();
				if (activity!=null) {
					Utils.runOnUI(activity, new Runnable() {
						@Override
						public final void run() {
							// Checked again because the view may have been given another label
							// between the decode and this UI callback.
							if (label.equals(imgView.getTag())) {
								imgView.setImageBitmap(bmp);
							}
						}
					});
				}
			}
			catch (Exception ex) {
				Utils.log();
				MemoryCache.getInstance().evictAll();
				Utils.gc();
				if (!isRetried) {
					isRetried = true;
					// Retries by calling run again; isRetried limits this to one extra attempt per
					// loader, and the tag check at the top still applies.
					run();
				}
			}
		}
	}
}
