/*
 * Application that publishes itself through a static field and, on start, builds the shared level
 * list and banner rotator that screens reach through App.instance.
 */
package zame.game;

import android.app.Application;

import com.d.banner.BannerRotator;

import zame.game.engine.state.Levels;

public class App extends Application {
	public static App instance;

	public Levels levels;
	public BannerRotator adManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		levels = new Levels(this);
		adManager = new BannerRotator(getString(R.string.appodeal_app_key), true, false, false);
	}
}
