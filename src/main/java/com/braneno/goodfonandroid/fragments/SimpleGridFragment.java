/*
 * Base for screens that are a single grid. onCreateView inflates it and keeps it weakly. Each
 * onResume resets the column width to the current thumb size, and subclasses reach the grid
 * through getGridView.
 */
package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * A screen that is one grid, its column width the thumb size.
 */
abstract class SimpleGridFragment extends Fragment {
	/**
	 * Weak so the fragment does not keep a destroyed view. It is null until onCreateView runs.
	 */
	private WeakReference<GridView> gridViewRef;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.grid_simple, container, false);
		gridViewRef = new WeakReference<GridView>((GridView) view.findViewById(R.id.grid_view));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		final GridView gridView = getGridView();
		if (gridView != null) {
			// Set on every resume, so a thumb size changed while the screen was away takes effect
			// on return.
			gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
		}
	}

	/**
	 * Null (and logged) when the view is gone.
	 */
	final GridView getGridView() {
		// Null both before onCreateView and after the grid has been collected.
		final GridView gridView = gridViewRef != null ? gridViewRef.get() : null;
		if (gridView == null) {
			Utils.log();
		}
		return gridView;
	}
}
