package com.braneno.goodfonandroid.sites.goodfon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * A list of colours; the chosen colour's hex digits become the search filter of the search
 * catalog (1), which goodfon's api and badfon (through it) search by colour.
 */
public final class GoodfonColorSelectionDialog {

	private static final int SEARCH_CATALOG = 1;
	private final WeakReference<GoodFonActivityMain> activityRef;

	public GoodfonColorSelectionDialog(final GoodFonActivityMain activity) {
		this.activityRef = new WeakReference<GoodFonActivityMain>(activity);
	}

	/**
	 * Rows painted in their colour, the name in black or white, whichever reads better.
	 */
	private static final class ColorAdapter extends ArrayAdapter<String> {
		private final String[] values;

		ColorAdapter(final GoodFonActivityMain activity, final String[] names, final String[] values) {
			super(activity, R.layout.color_item, names);
			this.values = values;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final TextView view = (TextView) super.getView(position, convertView, parent);
			final int color = Color.parseColor("#" + values[position]);
			final int brightness = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
			view.setBackgroundColor(color);
			view.setTextColor(brightness < 128000 ? Color.WHITE : Color.BLACK);
			return view;
		}
	}

	public void show() {
		final GoodFonActivityMain activity = activityRef.get();
		if (activity == null) {
			Utils.log();
			return;
		}
		final String[] values = activity.getResources().getStringArray(R.array.color_values);
		final ColorAdapter adapter = new ColorAdapter(activity,
				activity.getResources().getStringArray(R.array.color_names), values);
		new AlertDialog.Builder(activity).setTitle(R.string.color_search)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						searchColor(values[which]);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * When the search catalog is shown already, submitting the query reloads it; otherwise showing
	 * it loads the new filter, and the query only displays the colour.
	 */
	private void searchColor(final String color) {
		final GoodFonActivityMain activity = activityRef.get();
		if (activity == null) {
			Utils.log();
			return;
		}
		final boolean isSearchShown = LinksHolder.getInstance().getCatalog() == SEARCH_CATALOG;
		LinksHolder.getInstance().setFilter(color);
		LinksHolder.getInstance().deletePage(SEARCH_CATALOG);
		activity.onSearchRequested();
		if (GoodFonActivityMain.searchView != null) {
			GoodFonActivityMain.searchView.setQuery(color, isSearchShown);
		}
	}
}
