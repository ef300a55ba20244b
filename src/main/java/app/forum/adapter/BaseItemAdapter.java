package app.forum.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashSet;

/**
 * Base of the app's list adapters that build their rows from one layout: it keeps the context
 * and that layout. Rows are identified by position unless a subclass knows better ids.
 */
public abstract class BaseItemAdapter extends BaseAdapter {

	protected final Context context;
	/** The layout each row is inflated from. */
	protected final int layoutId;
	/** Ids a row's text names that could not be resolved while it was rendered. */
	protected final HashSet<String> pendingIds = new HashSet<String>();

	protected BaseItemAdapter(Context context, int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
