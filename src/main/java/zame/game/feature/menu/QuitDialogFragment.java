/*
 * Asks the player to confirm quitting. Yes marks the dialog confirmed and calls the activity's
 * quitGame; No has no listener, so it only dismisses the dialog. Starting the dialog switches the
 * sound manager to the menu screen.
 */
package zame.game.feature.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import zame.game.R;
import zame.game.core.fragment.BaseDialogFragment;
import zame.game.feature.sound.Screen;

public class QuitDialogFragment extends BaseDialogFragment {
	public static QuitDialogFragment newInstance()
	{
		return(new QuitDialogFragment());
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The assert is checked only when assertions are enabled; otherwise a null context reaches
		// the builder.
		assert getContext() != null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setIcon(R.drawable.ic_dialog_alert)
			.setMessage(R.string.game_quit_warn)
			.setPositiveButton(R.string.menu_quit_warn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Ignored while inactive, so isConfirmed is not set and quitGame is not
					// called.
					if (isInactive)
						return;
					isConfirmed = true;
					activity.quitGame();
				}
			})
			.setNegativeButton(R.string.menu_quit_warn_no, null);

		return(builder.create());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		soundManager.setScreen(Screen.MENU);
	}

	@Override
	public int getDialogTheme()
	{
		return(32);
	}
}
