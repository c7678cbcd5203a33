/*
 * Holds one render option: whether the picture is drawn mirrored.
 */
package zame.game.engine;

public class RenderSettings {
	public boolean mirrorScreen;
}
