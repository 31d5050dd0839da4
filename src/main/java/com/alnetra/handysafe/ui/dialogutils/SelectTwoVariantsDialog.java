/*
 * Builds a two-button alert dialog and reports which choice ended it, and whether the user caused
 * it, once it is dismissed. One Inner instance is the click, key and dismiss listener. Clicks and
 * the back key only record state, and onDismiss delivers it. The observer is held weakly, so the
 * caller must keep its own reference or the result is silently dropped.
 */
package com.alnetra.handysafe.ui.dialogutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class SelectTwoVariantsDialog {

    public static final int CANCEL = -1;
    public static final int FIRST_VARIANT = 0;
    public static final int SECOND_VARIANT = 1;

    public static Dialog create(final Context aCtx, final String aTitle, final String aMessage, final String aVariant1,
            final String aVariant2, final OnSelectTwoVariantsDialogResult aObserver) {
        Inner i = new Inner(aObserver);
        AlertDialog.Builder builder = new AlertDialog.Builder(aCtx);
        builder.setTitle(aTitle);

        builder.setPositiveButton(aVariant1, i);
        builder.setNegativeButton(aVariant2, i);
        builder.setMessage(aMessage);
        builder.setOnKeyListener(i);

        Dialog result = builder.create();
        result.setOnDismissListener(i);

        return result;
    }

    public interface OnSelectTwoVariantsDialogResult {

        /**
         * aIsUserAction is false when the dialog closed without a button click or back press, for
         * example when it is dismissed from code.
         */
        void onSelectTwoVariantsDialogResult(int aResult, boolean aIsUserAction);
    }

    private static final class Inner implements DialogInterface.OnDismissListener,
            DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

        private WeakReference<OnSelectTwoVariantsDialogResult> mObserver;

        private boolean mIsUserAction;
        /**
         * Starts at 0, so a dismissal with no click or back press reports FIRST_VARIANT.
         */
        private int mWhichButtonClicked;

        public Inner(final OnSelectTwoVariantsDialogResult aObserver) {
            mObserver = new WeakReference<OnSelectTwoVariantsDialogResult>(aObserver);
        }

        @Override
        public void onDismiss(final DialogInterface aDialog) {
            OnSelectTwoVariantsDialogResult temp = mObserver.get();

            if (temp != null) {
                temp.onSelectTwoVariantsDialogResult(mWhichButtonClicked, mIsUserAction);
            }

            // Only the user flag is cleared here. A later dismissal of the same dialog repeats the
            // previous variant but reports it as not user-initiated.
            mIsUserAction = false;
        }

        @Override
        public void onClick(final DialogInterface aDialog, final int aWhich) {
            // Any button other than the positive one maps to SECOND_VARIANT.
            mWhichButtonClicked = (aWhich == DialogInterface.BUTTON_POSITIVE ? 0 : 1);
            mIsUserAction = true;
        }

        @Override
        public boolean onKey(DialogInterface aArg0, int aKeyCode, KeyEvent aEvent) {
            if (aEvent != null && aKeyCode == KeyEvent.KEYCODE_BACK) {
                // back key press
                if (aEvent.getRepeatCount() == 0) {
                    mIsUserAction = true;
                    mWhichButtonClicked = CANCEL;
                }
            }

            // Returning false leaves the back key to default handling, which cancels and so
            // dismisses the dialog.
            return false;
        }

    }
}
