package logging;

/**
 * Codes the app's messages and tables share.
 */
public class ConstantsHelper {

	/** arg1 of message 66 (a list changed) when an element's own data changed. */
	public static final int ELEMENT_UPDATE_CODE = 38;

	/** arg1 of message 66 when the forum list changed. */
	public static final int FORUM_LIST = 39;

	/** arg1 of message 66 when the list of services changed. */
	public static final int ARG_SERVICES = 40;

	/**
	 * The code of a subject's subtype (for instance subject 3, marks, with subtype 36, reminders,
	 * or 37, attention flags), by which marks are stored and looked up.
	 */
	public static int resolve(int subject, int subtype) {
		return subject * 1000 + subtype;
	}

	/** The number, or the default for null. */
	public static int valueOrDefault(Integer value, int defaultValue) {
		return value != null ? value : defaultValue;
	}
}
