/*
 * Which music SoundManager plays; the ordinal indexes its music array, so the order here must
 * match that array.
 */
package zame.game.feature.sound;

public enum Screen {
	MENU,
	GAME
}
