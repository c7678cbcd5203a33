package zame.game.engine.state;

import java.util.HashMap;

public class Levels {
	private final HashMap<String, Level> levels = new HashMap<>();

	public Level getLevel(String name) {
		return levels.get(name);
	}
}
