// Stand-in for the sliding panel library behind the main screen (outside code that is not
// available here): an "actions" side under a "content" side that slides aside to show it.
package slidingpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds two children: the first is the actions side, laid out at the left, the second the content,
 * which covers the whole panel when shown and slides right to uncover the actions, leaving a strip
 * of itself visible.
 */
public class ActionsContentView extends ViewGroup {
	/** Part of the width that the slid content keeps visible. */
	private static final float CONTENT_STRIP = 0.25f;

	private boolean contentShown = true;

	public ActionsContentView(final Context context) {
		super(context);
	}

	public ActionsContentView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionsContentView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void showActions() {
		setContentShown(false);
	}

	public final void showContent() {
		setContentShown(true);
	}

	public final boolean isContentShown() {
		return contentShown;
	}

	private void setContentShown(final boolean shown) {
		if (contentShown != shown) {
			contentShown = shown;
			updateActionsVisibility();
			requestLayout();
			invalidate();
		}
	}

	/**
	 * The covered actions side is hidden, so touches that the content leaves do not reach it.
	 */
	private void updateActionsVisibility() {
		final View actions = getChildAt(0);
		if (actions != null) {
			actions.setVisibility(contentShown ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateActionsVisibility();
	}

	private int getActionsWidth(final int width) {
		return width - (int) (width * CONTENT_STRIP);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		final View actions = getChildAt(0);
		if (actions != null) {
			actions.measure(MeasureSpec.makeMeasureSpec(getActionsWidth(width), MeasureSpec.EXACTLY), heightSpec);
		}
		final View content = getChildAt(1);
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int width = r - l;
		final int height = b - t;
		final View actions = getChildAt(0);
		if (actions != null) {
			actions.layout(0, 0, actions.getMeasuredWidth(), height);
		}
		final View content = getChildAt(1);
		if (content != null) {
			final int offset = contentShown ? 0 : getActionsWidth(width);
			content.layout(offset, 0, offset + width, height);
		}
	}
}
