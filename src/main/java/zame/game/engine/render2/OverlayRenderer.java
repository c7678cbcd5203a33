package zame.game.engine.render2;

import zame.game.engine.Attachable;
import zame.game.engine.Engine;

public class OverlayRenderer implements Attachable {
	@Override
	public void attach(Engine engine) {
	}

	public void drawIcon(float x, float y, float size, boolean mirrored, boolean pressed, int icon) {
	}
}
