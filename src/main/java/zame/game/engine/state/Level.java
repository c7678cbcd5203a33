/*
 * Plain data for one level; Levels fills in every field when it reads the assets.
 */
package zame.game.engine.state;

/**
 * A level's place in the game: its episode (-1 the tutorial), its index within the episode, how
 * many levels the episode has, and the picture of its character (0 for none).
 */
public class Level {
	public String name;
	public int episode;
	public int episodeLevel;
	public int episodeLevelsCount;
	public int characterResId;
}
