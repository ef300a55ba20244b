package contacts;

/**
 * One element of the app: a contact, a group, a channel or an organisation, known by its type
 * and its id.
 */
public class Element {

	private final int type;
	private final int id;

	public Element(int type, int id) {
		this.type = type;
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}
}
