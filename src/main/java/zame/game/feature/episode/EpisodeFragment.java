/*
 * Shows the episode screen: play statistics, the current level's character art, the episode title
 * and a small progress map that blinks the current level. onAttach takes the world progress and
 * level list, and onCreateView wires the buttons and fills everything through updateInfo. The map
 * is drawn as two frames, one with the current cell lit and one without, and a Timer swaps them
 * every 250 ms while the screen is resumed and visible. The continue button and both map frames
 * resume the game, and back returns to the menu.
 */
package zame.game.feature.episode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import zame.game.App;
import zame.game.R;
import zame.game.core.fragment.BaseFragment;
import zame.game.core.util.BitmapUtils;
import zame.game.engine.state.Level;
import zame.game.engine.state.Levels;
import zame.game.engine.state.World;
import zame.game.feature.sound.Screen;

@SuppressWarnings("WeakerAccess")
public class EpisodeFragment extends BaseFragment
{
	/**
	 * Maps an episode number to its title string; -1 is the tutorial, and any episode not listed
	 * here falls back to the app name in updateInfo.
	 */
	private static final SparseArrayCompat<Integer> episodeTitles;
	static
	{
		episodeTitles = new SparseArrayCompat<>();
		episodeTitles.put(-1, R.string.game_pt_tutorial);
		episodeTitles.put(1, R.string.game_pt_episode_1);
		episodeTitles.put(2, R.string.game_pt_episode_2);
		episodeTitles.put(3, R.string.game_pt_episode_3);
	}

	public static EpisodeFragment newInstance()
	{
		return(new EpisodeFragment());
	}

	private ViewGroup root;
	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
	private ImageView[] images = new ImageView[2];
	/**
	 * Index of the frame flipRunnable treats as shown; it hides this one and shows the other.
	 */
	private int currentImageIndex;
	/**
	 * Created on the thread that builds the fragment, so runnables posted from the Timer thread
	 * run there and may touch views.
	 */
	private final Handler handler = new Handler();
	private TimerTask flipTask;
	private Timer timer;

	private World progress;
	/**
	 * Keyed by episode number. generateMap is seeded from the episode, so caching only saves
	 * regenerating the same layout.
	 */
	private SparseArrayCompat<MapFactory.Map> mapCache = new SparseArrayCompat<>();
	private Levels levels;
	private MapFactory.MapImages mapImages;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if(!isInactive)
		{
			// Must be set before onCreateView, because updateInfo reads both.
			progress = activity.engine.world;
			levels = App.instance.levels;
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		root = (ViewGroup)layoutInflater.inflate(R.layout.game_fragment_select_episode, viewGroup, false);

		if(!isInactive)
		{
			images[0] = root.findViewById(R.id.image_1);
			images[1] = root.findViewById(R.id.image_2);

			root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.soundManager.playSound(0);
					activity.showFragment(activity.menuFragment);
				}
			});
			root.findViewById(R.id.kontinue).setOnClickListener(clickListener);

			images[0].setOnClickListener(clickListener);
			images[1].setOnClickListener(clickListener);

			// A freshly inflated view starts flipping from frame 0.
			currentImageIndex = 0;

			updateInfo();
		}

		return(root);
	}

	@Override
	protected void loadBanner()
	{
		if(!isInactive)
			App.instance.adManager.showBanner(activity, root.findViewById(R.id.banner_wrapper));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(!isInactive)
		{
			activity.soundManager.setScreen(Screen.MENU);
			startFlipping();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(!isInactive)
			stopFlipping();
	}

	public void updateInfo()
	{
		if(mapImages == null)
			mapImages = new MapFactory.MapImages(getResources());

		Level lastLevel;
		// With a saved game this shows the level it was saved on, otherwise the level named
		// "e00m00".
		if(activity.hasSavedGame())
			lastLevel = levels.getLevel(progress.levelName);
		else
			lastLevel = levels.getLevel("e00m00");

		((TextView)root.findViewById(R.id.info)).setText(String.format(getString(R.string.game_se_info),
			progress.totalKills, progress.totalItems,
			BitmapUtils.formatTime(progress.totalTime), progress.totalSecrets, progress.totalDeaths));

		// A zero id means the level has no character art, so the layout's own image stays.
		if(lastLevel.characterResId != 0)
			((ImageView)root.findViewById(R.id.character)).setImageResource(lastLevel.characterResId);

		// get returns null for an episode missing from episodeTitles, which selects the app name
		// instead.
		Integer titleResId = episodeTitles.get(lastLevel.episode);
		String title = getString((titleResId == null) ? R.string.core_app_name : titleResId);
		((TextView)root.findViewById(R.id.episode)).setText(title);

		MapFactory.Map map = mapCache.get(lastLevel.episode);
		if(map == null)
		{
			// One map cell per level of the episode, so cell index equals the level's place in the
			// episode.
			map = MapFactory.generateMap(lastLevel.episode, lastLevel.episodeLevelsCount);
			mapCache.put(lastLevel.episode, map);
		}

		// renderMap lights cells with index below its third argument. For episodeLevel 2,
		// images[0] lights cells 0 and 1, and images[1] also lights cell 2.
		images[0].setImageBitmap(MapFactory.renderMap(map, lastLevel.episodeLevel, mapImages));
		images[1].setImageBitmap(MapFactory.renderMap(map, lastLevel.episodeLevel + 1, mapImages));
	}

	// Flipping images methods
	private final Runnable flipRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			images[currentImageIndex].setVisibility(View.INVISIBLE);

			// Wraps the index over both frames: 0 becomes 1, and 1 becomes 0.
			currentImageIndex = (currentImageIndex + 1) % images.length;
			images[currentImageIndex].setVisibility(View.VISIBLE);
		}
	};

	private void startFlipping()
	{
		// onResume and onVisibleChanged can both call this, and the null check keeps a second task
		// from being scheduled.
		if(flipTask == null)
		{
			flipTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// TimerTask runs on the Timer's own thread, so the view change is posted to
					// the handler instead of being done here.
					handler.post(flipRunnable);
				}
			};
			if(timer != null)
				timer.cancel();
			timer = new Timer();
			// First flip after 250 ms, then every 250 ms.
			timer.schedule(flipTask, 250, 250);
		}
	}

	private void stopFlipping()
	{
		if(flipTask != null)
		{
			// Both are cleared because a cancelled Timer cannot schedule again; startFlipping
			// builds a new one.
			flipTask.cancel();
			flipTask = null;
		}
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	// Events
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			activity.soundManager.playSound(0);
			activity.continueGame();
		}
	};

	@Override
	public void onVisibleChanged(boolean visibleToUser)
	{
		super.onVisibleChanged(visibleToUser);
		if(isInactive)
			return;
		if(visibleToUser)
			startFlipping();
		else
			stopFlipping();
	}
}
