/*
 * Toggles grid items in and out of a selection kept by adapter position. After each tap it
 * publishes the whole selection for its catalog to LinksHolder, and it fades the tapped cell's
 * image out when the item is selected and back in when it is not.
 */
package com.braneno.goodfonandroid.listeners;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.animation.AnimationImageView;
import com.braneno.goodfonandroid.utils.LinksHolder;

/**
 * The grid's tap listener during the lists' action mode: a tap toggles the item's selection, kept
 * by position, and fades its cell while selected.
 */
public final class GallerySelectionListener implements AdapterView.OnItemClickListener {
	private final AnimationImageView animImV = new AnimationImageView();
	private final SparseBooleanArray selection = new SparseBooleanArray();
	private final int icatalog;

	public GallerySelectionListener(final int icatalog) {
		this.icatalog = icatalog;
	}

	public final SparseBooleanArray getSelection() {
		return selection;
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		select(position, view);
	}

	public final void select(final int position, final View view) {
		// A position never tapped reads false, so the first tap selects the item and the second
		// one clears it.
		final boolean chk = !selection.get(position);
		selection.put(position, chk);
		// Passes the live array, not just the change, so LinksHolder always sees the full current
		// selection.
		LinksHolder.getInstance().setGalleryItemsChecked(selection, icatalog);
		final ImageView im = (ImageView) view.findViewById(R.id.image);
		if (chk) {
			animImV.fadeOut(im);
		} else {
			animImV.fadeIn(im);
		}
	}
}
