/*
 * Renders archived notes as rows with a date, a labeled caption and a labeled body, drawn on an
 * incoming-message bubble background with a drop-down button. getView inflates a row once, keeps
 * its children in a NoteViewHolder tag, and then rebinds every field on each call. The content
 * layout is collapsed on every bind, and the optional drop listener is attached to the button.
 * setLabeledText builds each labeled line, using a fallback text when the value is missing.
 */
package app.forum.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.ResourceUtils;
import app.ui.BackgroundUtils;
import app.ui.ViewUtils;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

public class NoteArchiveAdapter extends ArrayAdapter {
    private final Activity activity;
    private List<NoteItem> notes;
    /**
     * Attached to each row's drop button when non-null. The adapter itself keeps no per-row
     * expanded state.
     */
    private OnClickListener dropClickListener;

    public NoteArchiveAdapter(Activity activity, List<NoteItem> notes, OnClickListener dropClickListener) {
        super(activity, R.layout.note_archive_item_layout);
        this.activity = activity;
        this.dropClickListener = dropClickListener;
        this.notes = notes;
    }

    public static final class NoteViewHolder {
        LinearLayout mainLayout;
        LinearLayout contentLayout;

        TextView dateText;
        TextView captionText;
        TextView bodyText;

        ImageView dropButton;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list view to check each position's enabled state instead of
        // assuming every row is enabled.
        return false;
    }

    @Override
    public int getCount() {
        // The note list is kept as passed in, without copying, and must be non-null.
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        NoteViewHolder holder;
        NoteItem noteItem = (NoteItem) getItem(position);
        // A null note returns the recycled view unchanged, and that view may itself be null.
        if (noteItem == null) {
            return convertView;
        }
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            v = inflater.inflate(R.layout.note_archive_item_layout, parent, false);
            holder = new NoteViewHolder();
            holder.dateText = (TextView) v.findViewById(R.id.noteArchiveItemDate);
            holder.captionText = (TextView) v.findViewById(R.id.noteArchiveItemCaption);
            holder.bodyText = (TextView) v.findViewById(R.id.noteArchiveItemText);
            holder.dropButton = (ImageView) v.findViewById(R.id.noteArchiveItemDropBtn);
            holder.contentLayout = (LinearLayout) v.findViewById(R.id.noteArchiveItemContentLayout);

            holder.mainLayout = (LinearLayout) v.findViewById(R.id.noteArchiveItemMainLayout);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (NoteViewHolder) v.getTag();
        }
        // The cast requires this resource to load as a nine-patch. The background is reapplied on
        // every bind.
        NinePatchDrawable d = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.msg_bg_in);
        BackgroundUtils.setBackground(holder.mainLayout, d);

        // Holder views are used here without null checks, so the layout must contain every id
        // looked up above.
        ViewUtils.applySecondaryFont(holder.dateText, activity);
        ViewUtils.applySecondaryFont(holder.captionText, activity);
        ViewUtils.applySecondaryFont(holder.bodyText, activity);

        holder.dateText.setText(noteItem.getDate());

        // The drop-down arrow icon is reloaded from its resource spec string on each bind.
        Drawable drawable = ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down_scale=4f");
        holder.dropButton.setImageDrawable(drawable);

        setLabeledText(holder.captionText, "Имя", noteItem.caption, "<не задано>");
        setLabeledText(holder.bodyText, "Текст", noteItem.text, "<не задан>");

        // The content starts collapsed on every bind, so a recycled row never shows a previous
        // note's expanded content.
        int visibility = View.GONE;

        holder.contentLayout.setVisibility(visibility);

        if (dropClickListener != null) holder.dropButton.setOnClickListener(dropClickListener);

        return v;
    }

    /**
     * Writes the label, a colon and a space, then the item value, or the default when the value is
     * null or empty. For example, a null caption gives the caption label followed by its not-set
     * placeholder. A null view is skipped.
     */
    private void setLabeledText(TextView tv, String label, String itemData, String defaultData) {
        if (tv != null) {
            String text = null;
            if (itemData == null || itemData.length() == 0)
                text = label + ": " + defaultData;
            else
                text = label + ": " + itemData;
            tv.setText(text);
        }
    }
}
