/*
 * Builds the main menu. Play continues a saved game unless the world asks for episode selection,
 * in which case it opens the episode screen. Other buttons open the options and achievements
 * screens or external pages in a browser, and each click first plays sound 0. A SoundController is
 * created with the fragment, initialised in onCreate, attached to the inflated view and told when
 * the menu becomes visible.
 */
package zame.game.feature.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import zame.game.App;
import zame.game.R;
import zame.game.common.sound.SoundController;
import zame.game.core.fragment.BaseFragment;
import zame.game.core.util.BitmapUtils;
import zame.game.feature.sound.Screen;

@SuppressWarnings("WeakerAccess")
public class MenuFragment extends BaseFragment {
	private ViewGroup bannerWrapper;
	private View playWrapper;
	private SoundController sound;

	{
		// The instance initializer runs for every instance, so sound is never null, even when
		// setup is skipped because the fragment is inactive.
		sound = new SoundController();
	}

	public static MenuFragment newInstance()
	{
		return(new MenuFragment());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!isInactive)
			sound.init();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.menu_fragment, viewGroup, false);

		if (!isInactive)
		{
			playWrapper = root.findViewById(R.id.play_wrapper);
			bannerWrapper = root.findViewById(R.id.banner_wrapper);
			root.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					activity.soundManager.playSound(0);
					// Goes straight to the game only when a save exists and needEpisodeSelect is
					// false; in every other case the episode screen opens.
					if (activity.hasSavedGame() && !activity.engine.world.needEpisodeSelect)
						activity.continueGame();
					else
						activity.showFragment(activity.selectEpisodeFragment);
				}
			});
			root.findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					activity.soundManager.playSound(0);
					activity.showFragment(activity.optionsFragment);
				}
			});
			root.findViewById(R.id.achievements).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					activity.soundManager.playSound(0);
					activity.showFragment(activity.achievementsFragment);
				}
			});
			// The three link buttons each open a fixed page in the browser.
			root.findViewById(R.id.like_vk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					activity.soundManager.playSound(0);
					BitmapUtils.openBrowser(activity, "https://vk.com/example_game");
				}
			});
			root.findViewById(R.id.like_facebook).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					activity.soundManager.playSound(0);
					BitmapUtils.openBrowser(activity, "https://www.facebook.com/example.game/");
				}
			});
			root.findViewById(R.id.like_telegram).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					activity.soundManager.playSound(0);
					BitmapUtils.openBrowser(activity, "https://t.me/example_game");
				}
			});
			// Called after the buttons are wired, with the inflated root and the activity.
			sound.attach(root, activity);
		}

		return(root);
	}

	@Override
	protected void loadBanner()
	{
		if(!isInactive)
			App.instance.adManager.showBanner(activity, bannerWrapper);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Sets the bounce animation on the play wrapper again each time the fragment starts.
		if (!isInactive)
			playWrapper.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!isInactive)
			activity.soundManager.setScreen(Screen.MENU);
	}

	@Override
	public void onVisibleChanged(boolean visibleToUser)
	{
		if(visibleToUser && !isInactive)
		{
			// Only becoming visible is passed to the sound controller; being hidden is ignored.
			sound.onShow();
		}
	}
}
