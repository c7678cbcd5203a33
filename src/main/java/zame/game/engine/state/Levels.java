/*
 * Reads every level file when constructed. Each name is the file name up to its first dot, and the
 * file's lines are scanned for the episode and character keys. The sorted file order numbers the
 * levels within each episode, and a final pass stores each episode's level count. getLevel returns
 * null for an unknown name.
 */
package zame.game.engine.state;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The levels shipped in assets/levels, one text file each, named eNNmNN.txt; their episode and
 * character are read from the file's "episode" and "character" lines. Within an episode the
 * levels are ordered by name.
 */
public class Levels {
	private final HashMap<String, Level> levels = new HashMap<>();

	public Levels(Context context) {
		HashMap<Integer, Integer> counts = new HashMap<>();
		try {
			String[] files = context.getAssets().list("levels");
			// Counts are handed out in loop order, so sorting is what makes episodeLevel follow
			// name order.
			Arrays.sort(files);
			for (String file : files) {
				Level level = new Level();
				level.name = file.substring(0, file.indexOf('.'));
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("levels/" + file)))) {
					for (String line; (line = reader.readLine()) != null; ) {
						String[] words = line.split(" ");
						// A file with no episode line keeps the default episode of 0.
						if (words[0].equals("episode")) {
							level.episode = Integer.parseInt(words[1]);
						} else if (words[0].equals("character")) {
							level.characterResId = context.getResources().getIdentifier(words[1], "drawable", context.getPackageName());
						}
					}
				}
				Integer count = counts.get(level.episode);
				// Three files in episode 1 get 0, 1 and 2, and that episode's count ends at 3.
				level.episodeLevel = (count == null) ? 0 : count;
				counts.put(level.episode, level.episodeLevel + 1);
				levels.put(level.name, level);
			}
		} catch (IOException e) {
			// An asset list or file that can't be read makes construction fail with an unchecked
			// exception.
			throw new RuntimeException(e);
		}
		// Runs after every file has been read, so each level gets its episode's final count.
		for (Level level : levels.values()) {
			level.episodeLevelsCount = counts.get(level.episode);
		}
	}

	public Level getLevel(String name) {
		return levels.get(name);
	}
}
