/*
 * Builds and shows themed dialogs through a fluent builder. Each Builder setter only records a
 * value in a DialogViewHelper.Builder. create() constructs the dialog, applies the recorded values
 * to the dialog's own DialogViewHelper, and then sets cancel, dismiss and key behaviour. On a
 * finished dialog, view lookups go through that same helper via getView.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.aza2.netmaster.R;

/**
 * Dialog基本类
 */
public class AppFunctionDialog extends BaseDialog {
    /**
     * Dialog辅助类
     */
    private DialogViewHelper viewHelper = null;




    public AppFunctionDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The helper is built from the dialog's window right after the superclass constructor, and
        // create() later applies the builder settings to it.
        viewHelper = new DialogViewHelper(this, getWindow());
    }

    public <T extends View> T getView(int viewId) {
        return viewHelper.getView(viewId);
    }


    /**
     * 创建Dialog对象类
     */
    public static class Builder {

        private final DialogViewHelper.Builder helper;

        public Builder(Context context) {
            // Without an explicit theme, R.style.Dialog is used.
            this(context, R.style.Dialog);
        }

        public Builder(Context context, int themeResId) {
            helper = new DialogViewHelper.Builder(context,themeResId);
        }

        public Builder setContentView(int contentView) {
            // Clearing any stored view object leaves the layout id as the only content the helper
            // holds.
            helper.contentView = null;
            helper.contentViewId = contentView;
            return this;
        }

        public Builder setOnCancelable(boolean cancelable) {
            helper.cancelable = cancelable;
            return this;
        }

        public Builder setText(int viewId, CharSequence text) {
            helper.texts.put(viewId, text);
            return this;
        }

        public Builder setTextColor(int viewId, int color) {
            helper.textColors.put(viewId, color);
            return this;
        }

        public Builder setImage(int viewId, int resourceId) {
            helper.images.put(viewId, resourceId);
            return this;
        }
        public Builder setOnclickListener(int viewId, View.OnClickListener listener) {
            helper.clickListeners.put(viewId, listener);
            return this;
        }

        public Builder setMarginLeftAndRight(int left,int right){
            helper.marginLeft = left;
            helper.marginRight = right;
            return this;
        }
        public Builder setMaxWidth(int maxWidth){
            helper.maxWidth = maxWidth;
            return this;
        }
        public Builder addAnimation(int animation){
            helper.windowAnimations = animation;
            return this;
        }
        public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener){
            helper.onKeyListener = onKeyListener;
            return this;
        }

        /**
         * Creates a {@link AppFunctionDialog} with the arguments supplied to this builder.
         */
        public AppFunctionDialog create() {
            AppFunctionDialog dialog = new AppFunctionDialog(helper.context, helper.themeResId);
            // Settings recorded by the setters reach the dialog only through this apply call on
            // its own helper.
            helper.apply(dialog.viewHelper);

            dialog.setCancelable(helper.cancelable);
            // Touch-outside cancel is turned on only for cancelable dialogs.
            if (helper.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            // Cancel and dismiss listeners are passed through even when null, and this Builder has
            // no setter for them.
            dialog.setOnCancelListener(helper.onCancelListener);
            dialog.setOnDismissListener(helper.onDismissListener);
            // The key listener is set only when setOnKeyListener supplied one.
            if (helper.onKeyListener != null) {
                dialog.setOnKeyListener(helper.onKeyListener);
            }
            return dialog;
        }

        /**
         * Creates a {@link AppFunctionDialog} with the arguments supplied to this builder
         * and immediately displays it.
         */
        public AppFunctionDialog show() {

            // show() is create() followed by display, and the returned dialog lets the caller
            // dismiss it later.
            AppFunctionDialog dialog = create();

            dialog.show();
            return dialog;
        }
    }
}
