package zame.game.core.fragment;

import android.app.Fragment;
import android.content.Context;

import zame.game.feature.main.MainActivity;

public abstract class BaseFragment extends Fragment {
	public boolean isInactive;
	protected MainActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity)context;
	}

	protected void loadBanner() {
	}

	public void onVisibleChanged(boolean visibleToUser) {
	}
}
