package app.forum.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.Logger;
import app.ui.TextFormatUtils;
import app.ui.ViewUtils;
import app.about.FontSettings;
import contacts.AvatarFactory;
import contacts.BaseContact;
import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * Адаптер для списка пользователей из чёрного списка.
 */
public class BlacklistUserAdapter extends ArrayAdapter {

	private static float basePadding = 10f;

	private List<Element> users;
	private LayoutInflater inflater;
	private BaseActivity activity;
	private OnClickListener avatarClickListener;
	private OnClickListener nameClickListener;
	private OnClickListener menuClickListener;

	private int cachedMarginTop = -1;
	private int cachedPadding = -1;

	/**
	 * Отступ элемента списка.
	 */
	private int itemPadding = -1;

	/**
	 * Размер отступа разделительной черты.
	 */
	private int dividerMargin = -1;

	/**
	 * Конструктор.
	 *
	 * @param activity           Активность, в которой отображается список.
	 * @param source             Исходный список пользователей.
	 * @param avatarClickHandler Обработчик нажатий на аватар.
	 * @param nameClickHandler   Обработчик нажатий на имя пользователя.
	 * @param menuClickHandler   Обработчик нажатий на кнопку "Меню".
	 */
	public BlacklistUserAdapter(BaseActivity activity, List<Element> source, OnClickListener avatarClickHandler, OnClickListener nameClickHandler, OnClickListener menuClickHandler) {
		// No list is passed to ArrayAdapter. Count and items come only from users through the
		// overrides below.
		super(activity, R.layout.blacklist_user_layout);
		// The caller's list is kept by reference, so the caller must notify the adapter after
		// changing it.
		this.users = source;
		this.inflater = BaseActivity.getInflater(activity);
		this.activity = activity;
		avatarClickListener = avatarClickHandler;
		nameClickListener = nameClickHandler;
		menuClickListener = menuClickHandler;
	}

	/**
	 * Получение размера отступа разделительной черты.
	 *
	 * @return Размер отступа разделительной черты.
	 */
	public int getDividerMargin() {
		// -1 marks "not yet computed". The value is computed once and reused for every row.
		if (dividerMargin < 0) {
			dividerMargin = ViewUtils.dpToPx(20f, activity);
		}
		return dividerMargin;
	}

	/**
	 * Отступ между элементами списка.
	 *
	 * @return Размер отступа между элементами списка.
	 */
	public int getItemPadding() {

		if (itemPadding < 0) {
			// Half of basePadding, 5f, is passed to ViewUtils.dpToPx.
			itemPadding = ViewUtils.dpToPx(basePadding * 0.5f, activity);
		}

		return itemPadding;
	}

	/**
	 * Количество элементов в списке.
	 *
	 * @return Количество элементов в списке.
	 */
	@Override
	public int getCount() {
		// A null list shows as an empty list.
		if (users == null) {
			return 0;
		}

		return users.size();
	}

	/**
	 * Получение объекта элемента списка по позиции.
	 *
	 * @param position Позиция.
	 * @return Объект элемента списка по позиции.
	 */
	@Override
	public Object getItem(int position) {
		if (users == null) {
			return null;
		}

		return users.get(position);
	}

	/**
	 * Получение идентификатора элемента по позиции.
	 *
	 * @param position Позиция.
	 * @return Идентификатор элемента.
	 */
	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		// Only BaseContact items get a real id from getId(); others report 0. hasStableIds()
		// returning true relies on these ids staying the same for the same user.
		if (item == null || (!(item instanceof BaseContact))) {
			return 0;
		}

		return ((Element) item).getId();
	}

	/**
	 * Получение элемента View для данной позиции в списке.
	 *
	 * @param position    Позиция элемента в DataSet'е адаптера.
	 * @param convertView Объект преобразования.
	 * @param parent      Объект-предок.
	 * @return Созданный View, соответствующий элементу данных в указанной позиции.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Element item = (Element) getItem(position);
		// Rows whose item is not a BaseContact are not bound; convertView is returned as given and
		// may be null.
		if (item == null || (!(item instanceof BaseContact))) {
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			convertView = BaseActivity.getInflater(activity).inflate(R.layout.blacklist_user_layout, parent, false);

			// Лэйаут блока данных пользователя.
			LinearLayout userTotalLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);
			// Изображение аватара пользователя.
			ImageView userAvatar = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
			// Лэйаут блока с именем пользователя.
			LinearLayout userNameTextLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);
			// Текст с именем пользователя.
			TextView userNameText = (TextView) convertView.findViewById(R.id.blacklistUserNameText);
			// Лэйаут кнопки "Меню".
			RelativeLayout userMenuImgBtnLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
			// Кнопка "Меню".
			ImageView userMenuImgBtn = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);
			// Лэйаут разделительной черты блока данных пользователя.
			LinearLayout userDividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);

			holder = new ViewHolder();
			holder.totalLayout = userTotalLayout;
			holder.avatarView = userAvatar;
			holder.nameLayout = userNameTextLayout;
			holder.nameView = userNameText;
			holder.menuLayout = userMenuImgBtnLayout;
			holder.menuButton = userMenuImgBtn;
			holder.dividerLayout = userDividerLayout;

			convertView.setTag(holder);

		} else {
			// Reused views always carry the ViewHolder set when they were inflated below.
			holder = (ViewHolder) convertView.getTag();
		}

		// Each view is optional. A missing id in the layout just skips that part.
		if (holder.avatarView != null) {
			Drawable d = AvatarFactory.createAvatar((BaseContact) item, true);
			holder.avatarView.setImageDrawable(d);
			// The item goes into each clickable view's tag so the shared listeners can tell which
			// user was tapped. The tags are rebound on every call because rows are recycled.
			holder.avatarView.setTag(item);
			holder.avatarView.setOnClickListener(avatarClickListener);
		}

		if (holder.nameView != null) {
			ViewUtils.applyTextSize(holder.nameView, activity, FontSettings.getPrimaryTextSize());
			holder.nameView.setText(TextFormatUtils.getDisplayName(item));
			// Colour and font are reapplied on every bind so a recycled row never keeps another
			// style.
			holder.nameView.setTextColor(Color.parseColor("#000000"));
			holder.nameView.setTag(item);
			holder.nameView.setOnClickListener(nameClickListener);
		}

		if (holder.nameLayout != null) {
			holder.nameLayout.setTag(item);
			holder.nameLayout.setOnClickListener(nameClickListener);
		}

		if (holder.menuLayout != null) {
			holder.menuLayout.setTag(item);
			holder.menuLayout.setOnClickListener(menuClickListener);
		}

		if (holder.menuButton != null) {
			holder.menuButton.setTag(item);
			holder.menuButton.setOnClickListener(menuClickListener);
		}

		if (holder.totalLayout != null) {
			holder.totalLayout.setPadding(0, getItemPadding(), 0, getItemPadding());
		}

		// Разделитель показывается у всех элементов, кроме последнего.
		int count = getCount();
		// A divider is shown on every row except the last. For example, with 3 users, positions 0
		// and 1 show it and position 2 hides it. A single row never shows one.
		boolean needDivider = count > 1 && position != count - 1;

		// Failures while placing the divider are only logged, so the row is still returned.
		try {
			if (holder.dividerLayout != null) {
				holder.dividerLayout.setVisibility(needDivider ? View.VISIBLE : View.GONE);
				if (needDivider) {
					// The divider's left margin is the avatar's measured width plus
					// getDividerMargin(), so the line starts past the avatar.
					int dividerMarginVal = getDividerMargin();
					if (holder.avatarView != null) {
						int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
						holder.avatarView.measure(unspecifiedSpec, unspecifiedSpec);
						dividerMarginVal += holder.avatarView.getMeasuredWidth();
					}
					// This cast assumes the divider's parent is a RelativeLayout. Any other parent
					// throws, and the exception is caught below.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.dividerLayout.getLayoutParams();
					lp.setMargins(dividerMarginVal, 0, 0, 0);
					holder.dividerLayout.setLayoutParams(lp);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		return convertView;
	}


	/**
	 * Идентификаторы элементов стабильны.
	 *
	 * @return признак стабильности идентификаторов
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Дополнительная информация связанная с видом.
	 */
	public static final class ViewHolder {
		// Лэйаут блока данных пользователя.
		LinearLayout totalLayout;
		// Изображение аватара пользователя.
		ImageView avatarView;
		// Лэйаут блока с именем пользователя.
		LinearLayout nameLayout;
		// Текст с именем пользователя.
		TextView nameView;
		// Лэйаут кнопки "Меню".
		RelativeLayout menuLayout;
		// Кнопка "Меню".
		ImageView menuButton;
		// Лэйаут разделительной черты блока данных пользователя.
		LinearLayout dividerLayout;
	}
}
