package logging;

/**
 * Values of arg1 in the list update message (what 66) that ask lists to repaint with animation.
 */
public class AnimationFlags {

	/**
	 * Repaint with animation whatever the list's sort mode (337, next to it, asks for it only
	 * while the list is sorted by hand).
	 */
	public static final int ANIMATE_ON = 336;
}
