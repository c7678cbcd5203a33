/*
 * Shows the player's lifetime totals from the engine's world in one text view. They are formatted
 * by the game_se_info string, with the time made readable by BitmapUtils.formatTime.
 */
package zame.game.feature.achievements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zame.game.R;
import zame.game.core.fragment.BaseFragment;
import zame.game.core.util.BitmapUtils;
import zame.game.engine.state.World;

/** Achievements: the player's totals. */
public class AchievementsFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.achievements_fragment, container, false);
		// The totals are read once, when the view is created; changes made while it shows don't
		// update it.
		World world = activity.engine.world;
		((TextView)root.findViewById(R.id.totals)).setText(getString(R.string.game_se_info, world.totalKills,
			world.totalItems, BitmapUtils.formatTime(world.totalTime), world.totalSecrets, world.totalDeaths));
		return root;
	}
}
