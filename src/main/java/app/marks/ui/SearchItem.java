package app.marks.ui;

/**
 * One row of a global search list: a found element (id and type, name, subname, avatar and the
 * count of hits or unread messages), a line of the search history (with a header line), or the
 * "load more" row that carries where the next page starts.
 */
public class SearchItem {

	/** The row comes from the saved search history. */
	public boolean isHistory;
	/** The history caption row; it is not clickable. */
	public boolean isHeader;
	public String text;
	public String subtext;
	/** Avatar address of the element, or "". */
	public String avatar;
	public int id;
	public int type;
	public int searchType;
	public int numNotViewed;
	/** The query that found the row. */
	public String query;

	/** The "load more" row; offset and addParams then describe the next page. */
	public boolean isLoadMore = false;
	public int offset = 0;
	public String addParams = null;

	public SearchItem(boolean isHistory, boolean isHeader, String text, String subtext, String avatar,
			int id, int type, int searchType, int numNotViewed, String query) {
		this.isHistory = isHistory;
		this.isHeader = isHeader;
		this.text = text;
		this.subtext = subtext;
		this.avatar = avatar;
		this.id = id;
		this.type = type;
		this.searchType = searchType;
		this.numNotViewed = numNotViewed;
		this.query = query;
	}
}
