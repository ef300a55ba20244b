/*
 * Shows drawable resources looked up by name, one per item view, each image sized to a shared
 * scale percentage with its resource name underneath. changeScale adjusts the percentage and asks
 * the list to redraw, and getView applies the current percentage to each image as it binds.
 */
package app.forum.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.ResourceUtils;
import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

public class DemoImageAdapter extends BaseAdapter {
    Context context;
    /**
     * Filled with a copy of the constructor's names, so later changes to the caller's list are not
     * seen.
     */
    private List<String> fileNames = new ArrayList<String>();
    /**
     * Percent of each drawable's intrinsic size, starting at 100. A direct write takes effect only
     * on the next redraw.
     */
    public float scalePercent = 100;

    public DemoImageAdapter(Context context, List<String> fileNames) {
        this.context = context;
        this.fileNames.addAll(fileNames);
    }

    @Override
    public String getItem(int index) {
        return fileNames.get(index);
    }

    public void changeScale(float mainScalePercent) {
        // Applies the delta only while the result stays above zero. From 100, a delta of -30 gives
        // 70, but -100 would give 0 and is ignored.
        if (scalePercent + mainScalePercent > 0) {
            scalePercent += mainScalePercent;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getInflater(context);
            convertView = inflater.inflate(R.layout.vmg_demo_layout, null);
        }

        if (convertView == null) {
            Logger.warn("getView", "!view null VMGDemoAdapter");
        }
        String fileName = fileNames.get(position);

        ImageView vmgImageView = (ImageView) convertView.findViewById(R.id.vmgImageView);
        // Resolves the file name as a drawable resource in this app's package. An unknown name
        // yields no drawable, and the image is then cleared.
        Drawable vmgImageViewDrawable = ResourceUtils.getDrawable(context, context.getResources().getIdentifier(fileName, "drawable", context.getPackageName()));
        if (vmgImageViewDrawable != null) {
            ViewGroup.LayoutParams lp = vmgImageView.getLayoutParams();
            // Both sides are scaled by the percentage and truncated to whole pixels. A 64 px wide
            // drawable becomes 96 px at 150 and 21 px at 33.
            lp.width = (int) (vmgImageViewDrawable.getIntrinsicWidth() * scalePercent / 100);
            lp.height = (int) (vmgImageViewDrawable.getIntrinsicHeight() * scalePercent / 100);
            vmgImageView.setLayoutParams(lp);
            vmgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            vmgImageView.setImageDrawable(vmgImageViewDrawable);
        } else {
            vmgImageView.setImageDrawable(null);
        }
        TextView vmgImageFileNameText = (TextView) convertView.findViewById(R.id.vmgImageFileName);
        if (vmgImageFileNameText != null) {
            vmgImageFileNameText.setText(fileName);
        }
        return convertView;
    }
}
