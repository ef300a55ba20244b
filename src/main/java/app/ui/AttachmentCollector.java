package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers the pictures of a mark or message in order, each once, and writes them as the
 * attachments block that starts a saved text: "[attachments][img]url[/img]...[/attachments]".
 */
public class AttachmentCollector {

	/** The addresses by key, in the order they were added. */
	private final LinkedHashMap<String, String> items = new LinkedHashMap<>();

	public static AttachmentCollector create() {
		return new AttachmentCollector();
	}

	/** Adds a picture's address under its key; a key added before keeps its first address. */
	public void add(String key, String url) {
		if (key == null || url == null || url.length() == 0 || items.containsKey(key)) {
			return;
		}
		items.put(key, url);
	}

	public boolean hasItems() {
		return !items.isEmpty();
	}

	/** The attachments block, or "" when nothing was added. */
	public String join() {
		if (items.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder("[attachments]");
		for (Map.Entry<String, String> item : items.entrySet()) {
			sb.append("[img]").append(item.getValue()).append("[/img]");
		}
		sb.append("[/attachments]");
		return sb.toString();
	}
}
