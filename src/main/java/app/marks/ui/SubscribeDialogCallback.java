/*
 * Applies a confirmed subscription change for one forum. On result 2, an unsubscribe first removes
 * the forum's row from the fragment's items and redraws; then SubscriptionActions.setSubscribed is
 * called with the opposite of the earlier state. Any other result does nothing.
 */
package app.marks.ui;

import app.forum.adapter.ForumListAdapter;
import app.ui.SubscriptionActions;
import contacts.Element;
import ru.talvovan.app_288000036641.utils.BaseFragment;

class SubscribeDialogCallback implements BaseFragment.DialogResultListener {
    final SubscribeClickListener clickListener;
    final boolean wasSubscribed;

    SubscribeDialogCallback(SubscribeClickListener clickListener, boolean wasSubscribed) {
        this.clickListener = clickListener;
        this.wasSubscribed = wasSubscribed;
    }

    @Override
    public void onResult(BaseFragment dialog, int result) {
        if(result == 2) {
            if(wasSubscribed) {
                if(clickListener.fragment.forumAdapter != null) {
                    Element forum = null;
                    // Rows are unwrapped as in ForumsFragment, and only the first equal forum is
                    // removed. Without an adapter, the list is left unchanged.
                    for(int i = 0; i < clickListener.fragment.items.size(); i++) {
                        Object obj = clickListener.fragment.items.get(i);
                        forum = null;
                        if(obj != null) {
                            if(obj instanceof Element) {
                                forum = (Element) obj;
                            } else if (obj instanceof ForumListAdapter.ItemWrapper) {
                                Object data = ((ForumListAdapter.ItemWrapper) obj).data;
                                if(data != null && data instanceof Element) forum = (Element) data;
                            }
                        }
                        if(forum != null && forum.equals(clickListener.forum)) {
                            clickListener.fragment.items.remove(obj);
                            break;
                        }
                    }
                    clickListener.fragment.forumAdapter.notifyDataSetChanged();
                }
            }
            SubscriptionActions.setSubscribed(clickListener.forum, clickListener.fragment.getMainActivity(), null, !wasSubscribed, "Каналы", null, true);
        }
    }
}
