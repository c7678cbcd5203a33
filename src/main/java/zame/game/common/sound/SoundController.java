package zame.game.common.sound;

import android.view.ViewGroup;

import zame.game.feature.main.MainActivity;

public class SoundController {
	public void init() {
	}

	public void attach(ViewGroup root, MainActivity activity) {
	}

	public void onShow() {
	}
}
