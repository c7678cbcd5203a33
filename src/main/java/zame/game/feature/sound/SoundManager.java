package zame.game.feature.sound;

public class SoundManager {
	public void playSound(int sound) {
	}

	public void setScreen(Screen screen) {
	}
}
