/*
 * Static helpers that show toasts and build or show alert dialogs from either text or string
 * resource ids. Resource-id overloads resolve each id through the Context and delegate to the text
 * overloads, so every dialog is assembled by the String version of getAlertDialog.
 */
package org.cyvemex.androidlibrary.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.widget.Toast;

public class UImessage {
	public static final void showToast(Integer id, Context ctx) {
		showToast(ctx.getString(id), ctx);
	}

	public static final void showToast(Integer id, Context ctx, int duration) {
		showToast(ctx.getString(id), ctx, duration);
	}

	/**
	 * Without a duration argument the toast stays up for Toast.LENGTH_LONG.
	 */
	public static final void showToast(CharSequence txt, Context ctx) {
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(ctx, txt, duration);
		toast.show();
	}

	/**
	 * duration goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static final void showToast(CharSequence txt, Context ctx,
			int duration) {
		Toast toast = Toast.makeText(ctx, txt, duration);
		toast.show();
	}

	/**
	 * Every id, negativeButtonText included, is resolved with getString, so all four must be valid
	 * resource ids; to leave out the negative button here, pass a null negativeButtonListener.
	 */
	public static final AlertDialog getAlertDialog(Context ctx,
			int dialogTitle, int dialogMessage, int positiveButtonText,
			OnClickListener positiveButtonListener, int negativeButtonText,
			OnClickListener negativeButtonListener) {

		return getAlertDialog(ctx, ctx.getString(dialogTitle),
				ctx.getString(dialogMessage), ctx.getString(positiveButtonText),
				positiveButtonListener, ctx.getString(negativeButtonText),
				negativeButtonListener);
	}

	public static final AlertDialog getAlertDialog(Context ctx,
			String dialogTitle, String dialogMessage,
			String positiveButtonText,
			OnClickListener positiveButtonListener,
			String negativeButtonText,
			OnClickListener negativeButtonListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

		alertDialogBuilder.setTitle(dialogTitle);
		alertDialogBuilder.setMessage(dialogMessage);
		alertDialogBuilder.setPositiveButton(positiveButtonText,
				positiveButtonListener);

		// A negative button is added only when both its text and its listener are non-null;
		// otherwise the dialog has just the positive button, which is always set.
		if ((negativeButtonText != null) && (negativeButtonListener != null)) {
			alertDialogBuilder.setNegativeButton(negativeButtonText,
					negativeButtonListener);

		}

		// The dialog is created but not shown, so the caller decides when to call show().
		return alertDialogBuilder.create();

	}

	public static final void showAlertDialog(Context ctx,
			String dialogTitle, String dialogMessage,
			String positiveButtonText,
			OnClickListener positiveButtonListener,
			String negativeButtonText,
			OnClickListener negativeButtonListener) {

		AlertDialog dialog = UImessage.getAlertDialog(ctx, dialogTitle,
				dialogMessage, positiveButtonText, positiveButtonListener,
				negativeButtonText, negativeButtonListener);

		dialog.show();
	}

	public static final void showAlertDialog(Context ctx, int dialogTitle,
			int dialogMessage, int positiveButtonText,
			OnClickListener positiveButtonListener, int negativeButtonText,
			OnClickListener negativeButtonListener) {

		AlertDialog dialog = UImessage.getAlertDialog(ctx, ctx
				.getString(dialogTitle), ctx.getString(dialogMessage), ctx
				.getString(positiveButtonText), positiveButtonListener, ctx
				.getString(negativeButtonText), negativeButtonListener);

		dialog.show();
	}

}
