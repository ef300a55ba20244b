/*
 * Builds and shows a three-choice confirmation dialog from an inflated layout, puts nine-patch
 * backgrounds on its sections, tints each choice button, and reports the tapped choice to a
 * ConfirmListener as an int. A single static field tracks the dialog on screen. Each new call
 * therefore dismisses the previous dialog first, and every close path clears the field. The
 * choices report 0, 1 and -1, and the caption close button reports -1 like the cancel row.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

public class CopyMoveConfirmDialog {

    /**
     * Shared by every call and every click handler. It holds the dialog now on screen, or null
     * once that dialog has been closed.
     */
    private static Dialog currentDialog;

    /**
     * Closes the tracked dialog through BaseActivity and resets the field, so the next show call
     * starts with nothing tracked.
     */
    public static void dismiss() {
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }

    /**
     * text fills the caption and copyMoveConfirmationInfoTextString fills the body. listener may
     * be null, in which case a tap only closes the dialog.
     */
    public static void showCopyMoveConfirmation(final BaseActivity context, String text, String copyMoveConfirmationInfoTextString, final ConfirmListener listener) {
        // The old dialog is closed before the null check, so even a call with a null context
        // removes an earlier confirmation.
        dismiss();
        if (context == null)
            return;

        LayoutInflater inflact = BaseActivity.getInflater(context);
        View copyMoveConfirmationLayoutView = inflact.inflate(R.layout.copy_move_confirmation_dialog_layout, null);
        Dialog dialog = DialogFactory.createDialog(context, copyMoveConfirmationLayoutView);
        currentDialog = dialog;
        // A tap outside ends up in the dismiss listener set below, which clears the field but
        // makes no onOptionSelected call.
        dialog.setCanceledOnTouchOutside(true);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout copyMoveConfirmationDialogTopLay = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        // These casts require the mipmap resources to be nine-patch images; any other drawable
        // type throws ClassCastException here.
        NinePatchDrawable topLayDrw = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top);
        BackgroundUtils.setBackground(copyMoveConfirmationDialogTopLay, topLayDrw);

        int dp15 = ViewUtils.dpToPx(15, context);
        LinearLayout copyMoveConfirmationDialogCaptionLay = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        NinePatchDrawable copyMoveConfirmationDialogCaptionLayDrw = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(copyMoveConfirmationDialogCaptionLay, copyMoveConfirmationDialogCaptionLayDrw);
        // Padding is set after the background because applying a nine-patch background can replace
        // a view's padding with the patch's own. setPadding also overwrites all four sides, which
        // leaves only the bottom gap.
        copyMoveConfirmationDialogCaptionLay.setPadding(0, 0, 0, dp15);

        TextView copyMoveConfirmationDialogCaptionText = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        copyMoveConfirmationDialogCaptionText.setText(text);
        ViewUtils.applyBaseStyle(copyMoveConfirmationDialogCaptionText);

        TextView copyMoveConfirmationInfoText = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationInfoText);
        copyMoveConfirmationInfoText.setText(copyMoveConfirmationInfoTextString);
        ViewUtils.applyBaseStyle(copyMoveConfirmationInfoText);

        int dp10 = ViewUtils.dpToPx(10, context);
        LinearLayout copyMoveConfirmationMiddleLay = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationMiddleLay);
        NinePatchDrawable middleLayDrw = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(copyMoveConfirmationMiddleLay, middleLayDrw);
        // Padding here is horizontal only; top and bottom are reset to zero.
        copyMoveConfirmationMiddleLay.setPadding(dp10, 0, dp10, 0);

        LinearLayout copyMoveConfirmationDialogBottomLay = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        NinePatchDrawable bottomLayDrw = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(copyMoveConfirmationDialogBottomLay, bottomLayDrw);

        // Each button gets a mutated copy of its shape background tinted with its own color
        int dp11_5 = ViewUtils.dpToPx(11.5f, context);
        LinearLayout copyMoveConfirmationDoAnywayLayout = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        Drawable doAnywayBackground = copyMoveConfirmationDoAnywayLayout.getBackground();
        // Cloning through the constant state before mutate keeps the tint on this view alone,
        // because tinting the shared drawable would also recolour other views built from the same
        // resource. The layout background must also be a GradientDrawable, or the cast on the next
        // line throws.
        Drawable doAnywayMutated = doAnywayBackground.getConstantState().newDrawable().mutate();
        ((GradientDrawable) doAnywayMutated).setColor(Color.parseColor("#FC0000"));
        BackgroundUtils.setBackground(copyMoveConfirmationDoAnywayLayout, doAnywayMutated);
        copyMoveConfirmationDoAnywayLayout.setPadding(0, dp11_5, 0, dp11_5);

        TextView copyMoveConfirmationDoAnywayText = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.applyBaseStyle(copyMoveConfirmationDoAnywayText);
        // Reports option 0, then closes whichever dialog the field currently tracks and clears the
        // field.
        View.OnClickListener doAnywayListener = v -> {
            if (listener != null) listener.onOptionSelected(0);
            BaseActivity.dismissDialog(currentDialog);
            currentDialog = null;
        };
        copyMoveConfirmationDoAnywayLayout.setOnClickListener(doAnywayListener);
        // The row layout and its text both get this listener, so a tap on either part of the
        // button picks the option.
        copyMoveConfirmationDoAnywayText.setOnClickListener(doAnywayListener);

        LinearLayout copyMoveConfirmationChangeNameLayout = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        Drawable changeNameBackground = copyMoveConfirmationChangeNameLayout.getBackground();
        Drawable changeNameMutated = changeNameBackground.getConstantState().newDrawable().mutate();
        ((GradientDrawable) changeNameMutated).setColor(Color.parseColor("#00B955"));
        BackgroundUtils.setBackground(copyMoveConfirmationChangeNameLayout, changeNameMutated);
        copyMoveConfirmationChangeNameLayout.setPadding(0, dp11_5, 0, dp11_5);

        TextView copyMoveConfirmationChangeNameText = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.applyBaseStyle(copyMoveConfirmationChangeNameText);
        View.OnClickListener changeNameListener = v -> {
            // Same steps as the first choice, but reports option 1.
            if (listener != null) listener.onOptionSelected(1);
            BaseActivity.dismissDialog(currentDialog);
            currentDialog = null;
        };
        copyMoveConfirmationChangeNameLayout.setOnClickListener(changeNameListener);
        copyMoveConfirmationChangeNameText.setOnClickListener(changeNameListener);

        LinearLayout copyMoveConfirmationCancelLayout = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationCancelLayout);
        Drawable cancelBackground = copyMoveConfirmationCancelLayout.getBackground();
        Drawable cancelMutated = cancelBackground.getConstantState().newDrawable().mutate();
        ((GradientDrawable) cancelMutated).setColor(Color.parseColor("#A9A9A9"));
        BackgroundUtils.setBackground(copyMoveConfirmationCancelLayout, cancelMutated);
        copyMoveConfirmationCancelLayout.setPadding(0, dp11_5, 0, dp11_5);

        TextView copyMoveConfirmationCancelText = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.applyBaseStyle(copyMoveConfirmationCancelText);
        View.OnClickListener cancelListener = v -> {
            // Option -1 is shared by the cancel row and the caption close button.
            if (listener != null) listener.onOptionSelected(-1);
            BaseActivity.dismissDialog(currentDialog);
            currentDialog = null;
        };
        copyMoveConfirmationCancelLayout.setOnClickListener(cancelListener);
        copyMoveConfirmationCancelText.setOnClickListener(cancelListener);

        ImageButton btnClose = copyMoveConfirmationLayoutView.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        btnClose.setOnClickListener(cancelListener);

        // Every dismissal route ends up here. The identity check stops a late notification from an
        // already replaced dialog from clearing the reference to a newer one.
        dialog.setOnDismissListener(dialog1 -> {
            if (currentDialog == dialog1) {
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });

        // Replaces the window's default background with a transparent one, so only the layout's
        // own nine-patch sections are drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Receives 0 for the first choice, 1 for the second, and -1 for cancel or the close button, as
     * passed by the click handlers above.
     */
    public interface ConfirmListener {
        void onOptionSelected(int option);
    }
}
