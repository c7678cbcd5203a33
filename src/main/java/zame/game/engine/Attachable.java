/*
 * Implemented by the Engine's components; the Engine constructor calls attach on each.
 */
package zame.game.engine;

/**
 * A part of the engine that takes what it needs from the Engine once, when the Engine is built.
 */
public interface Attachable {
	void attach(Engine engine);
}
