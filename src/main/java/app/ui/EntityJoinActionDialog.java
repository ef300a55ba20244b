/*
 * Builds and shows a confirmation dialog for joining or leaving a named entity, with an optional
 * subscription checkbox, and reports the choice through ActionListener. The dialog lives in one
 * static field: each show first closes the previous one through dismissDialog, and each button
 * ends by calling it, so this class holds at most one such dialog. Only the OK button calls the
 * listener; the cancel and close buttons dismiss without any callback. All setup runs inside one
 * try block, so a failure is logged and the caller gets no result.
 */
package app.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.about.FontSettings;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import util.StringUtils;

public class EntityJoinActionDialog
{

	/**
	 * Dialog currently shown by this class, or null; every call shares it, so a new show replaces
	 * the old dialog instead of stacking a second one.
	 */
	static private Dialog dialog;



	// размер шрифта основного текста
	private static float captionSize;

	/**
	 * Callback for the OK button only; cancel and the caption close button never reach it.
	 */
	public interface ActionListener
	{
		/**
		 * subscribe is the checkbox state when OK is pressed; when the checkbox row is hidden it
		 * still equals the isSubscribed value passed in, because the checkbox starts there.
		 */
		void onConfirmed(boolean subscribe);
	}


	/**
	 * Clears the field after closing so later calls see no open dialog; used at the start of each
	 * show and by all three buttons.
	 */
	static public void dismissDialog()
	{
		BaseActivity.dismissDialog(dialog);
		dialog = null;
	}

	static public void showEntityJoinActionDialog(final AppCompatActivity context
			,final String  entityName
			,final boolean isJoin
			,final boolean isSubscribed
			,final ActionListener listener
	)
	{
		try
		{
			// The earlier dialog is closed before validation, so even a rejected call leaves none
			// open.
			dismissDialog();

			// A null context or an empty entity name ends the call after logging, with no dialog
			// and no callback.
			if (context==null || StringUtils.isEmpty(entityName))
			{
				Logger.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog no context or bad user");
				return;
			}

			LayoutInflater inflater = BaseActivity.getInflater(context);

			//inflate the dialogs layout
			RelativeLayout loginLayout = (RelativeLayout)inflater.inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);

			// The static field is assigned here, before the buttons are wired, so their
			// dismissDialog calls close this instance.
			dialog = DialogFactory.createDialog(context, loginLayout);
			// Must be requested before show; the custom layout carries its own caption row.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// оформление диалога
			captionSize = ViewUtils.scaleTextSize((int)FontSettings.getTextSize());

			// получаем верхнюю часть диалога
			LinearLayout loginDialogTopPartLayout = (LinearLayout)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);

			// заднюю картинку для верхней части диалога
			NinePatchDrawable NPDMiddleMiddle =(NinePatchDrawable)ResourceUtils.getDrawable(
					 context
					,R.mipmap.login_top
			);

			// Set the drawable as the background of the view
			BackgroundUtils.setBackground(loginDialogTopPartLayout, NPDMiddleMiddle);

			// высчитываем значения
			int loginDialogTopPaddingInPix = ViewUtils.dpToPx(15f, context);

			// получаем заголовок диалога
			LinearLayout loginDialogCaptionLayout = (LinearLayout)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);

			// заднюю картинку для заголовка диалога
			NinePatchDrawable NPDTopBackground =(NinePatchDrawable)ResourceUtils.getDrawable(
					 context
					,R.mipmap.login_top_content
			);

			// Set the drawable as the background of the view
			BackgroundUtils.setBackground(loginDialogCaptionLayout, NPDTopBackground);

			// устанавливаем нижний отступ заголовка
			loginDialogCaptionLayout.setPadding(0, 0, 0, loginDialogTopPaddingInPix);

			// высчитываем значения
			int loginDialogPaddingInPix = ViewUtils.dpToPx(10f, context);

			// получаем центральную часть диалога
			LinearLayout loginDialogMiddlePart1 = (LinearLayout)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);

			// заднюю картинку для центральной части диалога
			NinePatchDrawable NPDMiddleBackground =(NinePatchDrawable)ResourceUtils.getDrawable(
					 context
					,R.mipmap.login_bottom_content
			);

			// Set the drawable as the background of the view
			BackgroundUtils.setBackground(loginDialogMiddlePart1, NPDMiddleBackground);

			// Only horizontal padding of 10 dp; top and bottom stay zero so the middle background
			// meets the caption and bottom parts.
			loginDialogMiddlePart1.setPadding(loginDialogPaddingInPix, 0, loginDialogPaddingInPix, 0);

			// получаем нижнюю часть диалога
			LinearLayout loginDialogBottomPart = (LinearLayout)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);

			// заднюю картинку для нижней части диалога
			NinePatchDrawable NPDBottomMiddle =(NinePatchDrawable)ResourceUtils.getDrawable(
					 context
					,R.mipmap.login_bottom
			);

			// Set the drawable as the background of the view
			BackgroundUtils.setBackground(loginDialogBottomPart, NPDBottomMiddle);

			TextView textView;
			textView = (TextView)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
			ViewUtils.applyCaptionFont(textView, context);
			// Long captions are cut to one line with an ellipsis at the end instead of wrapping.
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			// Caption depends only on isJoin: the join wording when true, the leave wording when
			// false.
			textView.setText(isJoin? "Вступить" : "Покинуть");

			textView = (TextView)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
			// The entity name uses captionSize, the font-settings size scaled by ViewUtils.
			ViewUtils.applyTextSize(textView, context, captionSize);
			textView.setText(entityName);

			// True exactly when isJoin differs from isSubscribed: joining while unsubscribed
			// offers to subscribe, leaving while subscribed offers to keep the subscription; the
			// other two combinations hide the row.
			final boolean needSubscriptionYet = (isJoin && !isSubscribed) || (!isJoin && isSubscribed);

			LinearLayout subscriptionLinearLayout = (LinearLayout)loginLayout.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
			subscriptionLinearLayout.setVisibility(needSubscriptionYet? View.VISIBLE : View.GONE);

			final CheckBox subscriptionCheckBox = (CheckBox)loginLayout.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
			ViewUtils.applyFont(subscriptionCheckBox, context);
			ViewUtils.setTextSize(subscriptionCheckBox, captionSize);
			subscriptionCheckBox.setText(isJoin? "Подписаться на канал" : "Оставить подписку на канал");
			// Starting at the current state means pressing OK without touching the box, or with
			// the row hidden, reports isSubscribed unchanged.
			subscriptionCheckBox.setChecked(isSubscribed);

			ImageButton okFriendInvitationDialogBtn = (ImageButton)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
			okFriendInvitationDialogBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (listener!=null)
					{
						// Falls back to isSubscribed if the checkbox view was not found in the
						// layout.
						boolean subscribe = isSubscribed;
						if (subscriptionCheckBox!=null)
						{
							subscribe = subscriptionCheckBox.isChecked();
						}

						// The listener runs before the dialog is dismissed, while it is still on
						// screen.
						listener.onConfirmed(subscribe);
					}

					dismissDialog();
				}
			});

			// Shared by the cancel button and the caption close button; both only dismiss.
			View.OnClickListener closeClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dismissDialog();
				}
			};
			ImageButton loginDialogBtnCancel = (ImageButton)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
			loginDialogBtnCancel.setOnClickListener(closeClickListener);


			// крестик в заголовке
			final ImageButton captionBtnClose = (ImageButton)loginLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
			captionBtnClose.setOnClickListener(closeClickListener);

			// заканчиваем оформление
			Window window = dialog.getWindow();
			// A transparent window background leaves the nine-patch parts to define the visible
			// shape.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Full width, height from content; applied to the window before show.
			window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

			dialog.show();
		}
		catch(Exception exception)
		{
			// Any exception from inflation, casts or view lookups is logged and swallowed; the
			// caller is not told.
			Logger.logException(exception);
			Logger.warn("BEJOINACTION", "showTalvovanEntityJoinActionDialog exception");
		}

	}
}
