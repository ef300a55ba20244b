package app.ui;

/**
 * Which moves an item at a position in a list of a given size can make. A position outside the
 * list can't move at all.
 */
public class PositionUtils {

	public static boolean canMoveToStart(int position, int size) {
		return position > 0 && position < size;
	}

	public static boolean canMoveUp(int position, int size) {
		return position > 0 && position < size;
	}

	public static boolean canMoveDown(int position, int size) {
		return position >= 0 && position < size - 1;
	}

	public static boolean canMoveToEnd(int position, int size) {
		return position >= 0 && position < size - 1;
	}
}
