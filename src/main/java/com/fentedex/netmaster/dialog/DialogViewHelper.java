/*
 * Pairs a dialog and its window with a view holder. The Builder collects the content view, texts,
 * sizes, colors, images, click listeners and window settings, then applies them to the dialog in a
 * single pass. Each per-view setting is kept in a SparseArray keyed by view id. getView works only
 * after Builder.apply, because the holder is set there.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

class DialogViewHelper {

	/**
	 * Null until Builder.apply sets it; calling getView before then throws a NullPointerException.
	 */
	private ViewHolder viewHelper;
	private AppFunctionDialog dialog;
	private Window window;

	public DialogViewHelper(AppFunctionDialog dialog, Window window) {
		this.dialog = dialog;
		this.window = window;
	}

	public void setViewHelper(ViewHolder viewHelper) {
		this.viewHelper = viewHelper;
	}

	public <T extends View> T getView(int viewId) {
		return viewHelper.getView(viewId);
	}

	public AppFunctionDialog getDialog() {
		return dialog;
	}

	public Window getWindow() {
		return window;
	}

	@SuppressWarnings("deprecation")
	public static class Builder {

		public Context context;
		public boolean cancelable = true;
		public DialogInterface.OnDismissListener onDismissListener;
		public DialogInterface.OnKeyListener onKeyListener;
		/**
		 * Each SparseArray maps a view id to the value for that view; putting the same id again
		 * replaces the earlier value.
		 */
		public SparseArray<CharSequence> texts = new SparseArray<CharSequence>();
		public SparseArray<Integer> textIds = new SparseArray<Integer>();
		public SparseArray<Integer> textSizes = new SparseArray<Integer>();
		public SparseArray<Integer> textColors = new SparseArray<Integer>();
		public SparseArray<View.OnClickListener> clickListeners = new SparseArray<View.OnClickListener>();
		public SparseArray<Integer> images = new SparseArray<Integer>();
		public int contentViewId;
		public DialogInterface.OnCancelListener onCancelListener;
		public View contentView;
		/**
		 * Width and height default to WRAP_CONTENT; apply may then overwrite the width from the
		 * margins and maxWidth.
		 */
		public int width = WindowManager.LayoutParams.WRAP_CONTENT;
		public int height = WindowManager.LayoutParams.WRAP_CONTENT;
		public int maxWidth = 0;
		private int gravity = Gravity.CENTER;
		public int windowAnimations = 0;
		public int marginRight;
		public int marginLeft;
		public int themeResId;

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public void apply(DialogViewHelper dialogViewHelper) {
			ViewHolder viewHelper = null;
			// If both contentViewId and contentView are set, the View wins, because it is checked
			// second and replaces the holder.
			if (contentViewId != 0) {
				viewHelper = new ViewHolder(context, contentViewId);
			}
			if (contentView != null) {
				viewHelper = new ViewHolder();
				viewHelper.setContentView(contentView);
			}
			if (viewHelper == null) {
				throw new IllegalArgumentException("not setContentView()");
			}

			AppFunctionDialog dialog = dialogViewHelper.getDialog();
			// The content view is attached and the holder stored before any text, image or
			// listener is applied, so every id lookup below searches this dialog's content.
			dialog.setContentView(viewHelper.getContentView());
			dialogViewHelper.setViewHelper(viewHelper);
			// Literal texts are applied before resource texts, so a view id that appears in both
			// ends up showing the resource string.
			for (int i = 0, len = texts.size(); i < len; i++) {
				viewHelper.setText(texts.keyAt(i), texts.valueAt(i));
			}
			for (int i = 0, len = textIds.size(); i < len; i++) {
				viewHelper.setText(textIds.keyAt(i), textIds.valueAt(i).intValue());
			}
			for (int i = 0, len = textSizes.size(); i < len; i++) {
				viewHelper.setTextSize(textSizes.keyAt(i), textSizes.valueAt(i).intValue());
			}
			for (int i = 0, len = textColors.size(); i < len; i++) {
				// textColors holds color resource ids, which are resolved here through
				// getColor(int); that call is covered by the deprecation suppression on Builder.
				viewHelper.setTextColor(textColors.keyAt(i), context.getResources().getColor(textColors.valueAt(i).intValue()));
			}
			for (int i = 0, len = images.size(); i < len; i++) {
				viewHelper.setImage(images.keyAt(i), images.valueAt(i).intValue());
			}
			for (int i = 0, len = clickListeners.size(); i < len; i++) {
				viewHelper.setOnClickListener(clickListeners.keyAt(i), clickListeners.valueAt(i));
			}
			Window window = dialogViewHelper.getWindow();
			window.setGravity(gravity);
			if (windowAnimations != 0) {
				window.setWindowAnimations(windowAnimations);
			}
			// Margins replace the width with the screen width minus both margins; for example,
			// 1080 px with 32 on each side gives 1016.
			if (marginLeft != 0 || marginRight != 0) {
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				width = displayMetrics.widthPixels - marginLeft - marginRight;
			}
			// maxWidth then caps the result. A width of 1016 with a maxWidth of 900 gives 900,
			// while a WRAP_CONTENT width of -2 stays -2 because it is already smaller.
			if (maxWidth != 0) {
				width = maxWidth > width ? width : maxWidth;
			}
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = width;
			layoutParams.height = height;
			window.setAttributes(layoutParams);
		}
	}
}
