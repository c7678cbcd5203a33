// Stand-in for the support library's AlertDialog, whose shrunk builder names no served jar has:
// each call is handed on to the platform's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
	public static class Builder {
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new android.app.AlertDialog.Builder(context);
		}

		/** Icon. */
		public Builder c(int iconId) {
			builder.setIcon(iconId);
			return this;
		}

		/** Message. */
		public Builder a(int messageId) {
			builder.setMessage(messageId);
			return this;
		}

		/** Positive button. */
		public Builder a(int textId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		/** Negative button. */
		public Builder b(int textId, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(textId, listener);
			return this;
		}

		/** Create. */
		public Dialog b() {
			return builder.create();
		}
	}
}
