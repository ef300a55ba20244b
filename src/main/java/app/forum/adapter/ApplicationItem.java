package app.forum.adapter;

import contacts.Element;

/**
 * A row of a list of forums and applications: an element the user has (or a search hit named
 * by its id, type, name, parent's name and avatar), or the "more" row that loads the next page
 * of a search.
 */
public class ApplicationItem {

	private final Element element;
	private final int id;
	private final int type;
	private final String name;
	private final String parentName;
	private final String avatarKey;

	/** True for the "more" row. */
	public boolean isMoreItem = false;
	/** For the "more" row: where the next page starts and the word searched. */
	public int nextOffset = 0;
	public String searchWord = "";

	/** A row for an element the user has. */
	public ApplicationItem(Element element) {
		this(element, element.getId(), element.getType(), element.getName(),
				element.parent != null ? element.parent.getName() : "", element.getAvatarUrl());
	}

	/** A row of a search hit; element is null when the hit isn't an element at hand. */
	public ApplicationItem(Element element, int id, int type, String name, String parentName, String avatarKey) {
		this.element = element;
		this.id = id;
		this.type = type;
		this.name = name;
		this.parentName = parentName;
		this.avatarKey = avatarKey;
	}

	/** The element of the row, null for a search hit. */
	public Element getElement() {
		return element;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** The name of the element the row's element belongs to, "" for none. */
	public String getParentName() {
		return parentName;
	}

	/** The row's image (an address), also its key in the list's image cache. */
	public String getAvatarKey() {
		return avatarKey;
	}
}
