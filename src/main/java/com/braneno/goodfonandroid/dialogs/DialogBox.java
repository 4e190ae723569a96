package com.braneno.goodfonandroid.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.braneno.goodfonandroid.R;

/**
 * The download size form: width and height fields filled with the item's size, and an "original
 * size" choice, checked at first, that disables them. The views live as long as the dialog that
 * shows them, which holds this box through its button listener.
 */
public final class DialogBox {
	private final View layout;
	private final EditText widthText;
	private final EditText heightText;
	private final CheckBox originalCheck;
	private final int defaultWidth;
	private final int defaultHeight;

	public DialogBox(final LayoutInflater inflater, final int width, final int height) {
		defaultWidth = width;
		defaultHeight = height;
		layout = inflater.inflate(R.layout.dialog_box, null);
		widthText = (EditText) layout.findViewById(R.id.dialog_width);
		heightText = (EditText) layout.findViewById(R.id.dialog_height);
		originalCheck = (CheckBox) layout.findViewById(R.id.dialog_original);
		widthText.setText(Integer.toString(width));
		heightText.setText(Integer.toString(height));
		originalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
				widthText.setEnabled(!isChecked);
				heightText.setEnabled(!isChecked);
			}
		});
		originalCheck.setChecked(true);
	}

	public final View getViewLayout() {
		return layout;
	}

	/**
	 * "WxH" as typed, e.g. "1920x1080". A field left empty or not a positive number keeps the
	 * item's own size on that side.
	 */
	public final String getSelectedSizes() {
		return readSide(widthText, defaultWidth) + "x" + readSide(heightText, defaultHeight);
	}

	private static int readSide(final EditText field, final int defaultValue) {
		try {
			final int value = Integer.parseInt(field.getText().toString().trim());
			return value > 0 ? value : defaultValue;
		} catch (final NumberFormatException ex) {
			return defaultValue;
		}
	}

	public final boolean isOriginalSelected() {
		return originalCheck.isChecked();
	}
}
