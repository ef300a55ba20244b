/*
 * Builds and drives an "about the app" screen. bindViews takes the inflated views, styles them,
 * fills in the title, subtitle and version, and hooks up two update buttons. Title and subtitle
 * come from account settings checked in a fixed order, and the first match wins. One button opens
 * the store page when a newer store version is known; the other runs an in-app update when an
 * update URL is configured, and updateVisibilityState decides which one shows. The host forwards
 * events through handleMessage and onActivityResult; packageReceived and marketFlag hold the last
 * store result reported for this app's package.
 */
package app.about;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import callbacks.ElementClickListener;
import account.AccountUtils;
import logging.CurrentUser;
import logging.ElementSync;
import contacts.BrandInfo;
import util.StringUtils;

import app.ui.AuthTokenStore;
import app.ui.BundleUtils;
import app.ui.ConfigReader;
import app.ui.DeviceUtils;
import app.ui.Logger;
import app.ui.PasswordCheckDialog;
import app.ui.ResourceLookup;
import app.ui.ResourceUtils;
import app.ui.UpdateUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.FontTestActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.TechInfoActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;

/**
 * Handles clicks on all six update-button views itself; the version label gets its own listeners.
 */
public class AboutAppView implements View.OnClickListener {
	
	public interface Host {
		
	}
	
	private TextView titleText;
	private ImageView iconImage;
	private TextView subtitleText;
	private TextView versionText;
	private ImageView playMarketImage;
	private TextView playMarketText;
	private LinearLayout upgradeLayout;
	private ScrollView scrollView;
	private BaseActivity activity;
	private ElementClickListener listener;
	private Host host;
    /**
     * Counts taps on the version label; once five taps are counted, the sixth resets it to zero
     * and opens the password dialog.
     */
    private int clickCount = 0;
    
    /**
     * Store availability from the last message 166 for this package (arg2 equal to 1); it has
     * meaning only once packageReceived is true.
     */
    private boolean marketFlag = false;
    private boolean packageReceived = false;
    
    private ImageView footerImage;
    private TextView footerText;
    private ImageView headerImage;
    private ImageView upgradeImage;
    private TextView upgradeText;
    private LinearLayout playMarketLayout;
    
	/**
	 * Only stores references; no view is set yet, so bindViews must run before refresh,
	 * handleMessage or any click.
	 */
	public AboutAppView( BaseActivity activity, ElementClickListener listener, Host host ) {
		this.activity = activity;
		this.listener = listener;
		this.host = host;
	}
	
	/**
	 * Picks the title: a custom account title first, then a title from config (authorized) or from
	 * the token store (not authorized), then a fixed title per account type, then the default.
	 * Checks run in order and the first match returns, so an account matching several types gets
	 * the earliest one; e.g. a branded account that is also a trading platform shows the
	 * trading-platform title.
	 */
	private String buildTitle() {
		
		// Separator placed between the two halves of the two-part titles below.
		String rn = StringUtils.getSeparator();
		String rv = String.format("Коммуникатор%sОмега", rn);
		
		String tv = AccountUtils.getCustomTitle();
		
		if( tv != null && tv.length() > 0 ) {
			return tv;
		}
		
		// Authorized users read the title from config; otherwise the token store is loaded before
		// its title is read.
		if( CurrentUser.isAuthorized() ) {
			tv = ConfigReader.getTitle();
		} else {
			AuthTokenStore.load(true);
			tv = AuthTokenStore.getTitle();
		}
		
		// A null or empty title from either source falls through to the account-type checks.
		if( !StringUtils.isEmpty(tv) ) {
			return tv;
		}
		
		if( AccountUtils.isScrapTradingPlatform() ) {
			return String.format("Торговая площадка%sАльфа", rn);
		}
		
    	if(AccountUtils.isGrainTradingPlatform()) {
    		return String.format("Торговая площадка%sbeta.example", rn);
    	}  
    	
    	if(AccountUtils.isProcurementPlatform()) {
    		return String.format("Торговая площадка%sgamma.example", rn);
    	}  
    	
    	if(AccountUtils.isSugarTradingPlatform()) {
    		return String.format("Торговая площадка%sdelta.example", rn);
    	}
    	
		if(AccountUtils.isGrainNewsAgency()) {
    		return String.format("Информагенство%sЭпсилон", rn);
		}
    	
    	if(AccountUtils.isMetalNewsAgency()) {
    		return String.format("Информагенство%szeta.example", rn);
    	}
    	
    	if(AccountUtils.isDebtCommunicator()) {
    		return String.format("Коммуникатор%sЭта", rn);
    	}
    	
		if(AccountUtils.isCargoPlatform()) {
    		return String.format("Торговая площадка%sТета", rn);
		}
		
		if(AccountUtils.isWarehouseServices()) {
    		return String.format("Складские услуги:%sсклады, хранилища, элеваторы", rn);			
		}
		
		if(AccountUtils.isIndustrialEquipment()) {
			return String.format("Промышленное оборудование,%sинструменты, спецтехника", rn);			
		}
		
		if(AccountUtils.isRealEstate()) {
			return String.format("Продажа и покупка%sпромышленной, складской, торговой недвижимости, земли и предприятий", rn);
    	}
    	
    	if(AccountUtils.isBranded()) {
    		return AccountUtils.getBrandedTitle();
    	}    		

    	if( AccountUtils.isExternalBrand() ) {
    		return BrandInfo.getTitle();
    	}

    	if(AccountUtils.isCorporateForEmployees()) {
    		return "Корпоративный Коммуникатор для сотрудников";
    	}
    	
    	if(AccountUtils.isCorporateForClients()) {
    		return "Корпоративный Коммуникатор для клиентов";
    	}
    	
    	if(AccountUtils.isClosedCommunity()) {
    		return "Коммуникатор Омега для закрытых сообществ";
    	}  	
    	
    	if( AccountUtils.isOpenCommunity()) {
    		return "Коммуникатор Омега для сообществ";
    	}

    	return rv;
	}

	/**
	 * Wires listeners, sizes and loads the icon, recolours the two button backgrounds, fills the
	 * texts and ends by setting button visibility; every view field must already be set.
	 */
	private void setupViews() {
		scrollView.setScrollbarFadingEnabled(false);
		
		 playMarketImage.setOnClickListener(this);
		 playMarketText.setOnClickListener(this);
		 upgradeLayout.setOnClickListener(this);
		 upgradeImage.setOnClickListener(this);
		 upgradeText.setOnClickListener(this);
		 playMarketLayout.setOnClickListener(this);
		
		// Target icon edge is 150 dp in pixels, square; e.g. 450 by 450 on a 3x screen.
		int w = 150;
		boolean imageApplied = false;
		w = ViewUtils.dpToPx(w, ApplicationCustom.getAppContext());
		int h = w;
		// Branded builds try a prepared branded drawable, else the original bitmap scaled to the
		// target. A missing resource or any exception leaves imageApplied false, so the default
		// icon is set.
		if (AccountUtils.isBranded()) {
			Drawable drawable = null;
			try {
				int iconID = ResourceLookup.getDrawableId( activity, "vmg_branded_application_icon");
				if (iconID > 0) {
					drawable = ResourceUtils.loadDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
				} else {
					iconID = ResourceLookup.getDrawableId( activity, "branded_application_icon_original");
					if (iconID > 0) {
						Drawable d = ResourceUtils.loadDrawable("@drawable;branded_application_icon_original");
						Bitmap bitmap = ResourceUtils.toBitmap(d, "branded_application_icon_original", false);
						if (bitmap != null) {
							// small icons are not upscaled beyond their own size
							int rw=w, rh=h;
							// E.g. a 200x120 bitmap against a 450 target becomes a 200x200 square,
							// and the view is then sized to 200.
							if (bitmap.getWidth()<w && bitmap.getHeight()<h) {
								rw = rh = Math.max(bitmap.getWidth(), bitmap.getHeight());
							}
							Bitmap resized = ResourceUtils.scaleBitmap(bitmap, rw, rh);
							if (resized != null) {
								drawable = new BitmapDrawable(ResourceUtils.getResources(), resized);
								w = rw;
								h = rh;
							}
						}
					}
				}
				if (drawable != null) {
					iconImage.setImageDrawable(drawable);
					imageApplied = true;
				}
			} catch (Exception e) {
				// the default icon is used below
			}
		}
		
		// Size is set before the fallback icon, so the view is 150 dp square unless a scaled
		// bitmap changed w and h.
		ViewUtils.setSize(iconImage, w, h);
		if ( !imageApplied ) {
			iconImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty;vmg_main_menu_item_about"));
		}
		
		// FIT_XY stretches the drawable to the view, so a non-square icon is distorted to fill the
		// square.
		iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		
		// 5 dp vertical and twice that horizontal; e.g. at 2x density 10 px top and bottom, 20 px
		// left and right.
		int padding = 5;
		padding = ViewUtils.dpToPx(padding, ApplicationCustom.getAppContext());
		int paddingHorizontal = padding * 2;
		int paddingVertical = padding;
		GradientDrawable whiteDrawable = (GradientDrawable)upgradeLayout.getBackground();
		
		// A mutated copy of the constant state lets setColor change only this view, not other
		// drawables from the same resource.
		GradientDrawable upgradeDrawable = (GradientDrawable)whiteDrawable.getConstantState().newDrawable().mutate();
		upgradeDrawable.setColor(0xFFCCCCCC);
		upgradeLayout.setBackgroundDrawable(upgradeDrawable);
		upgradeLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical );
		
		GradientDrawable marketBackground = (GradientDrawable)playMarketLayout.getBackground();
		
		// the market button reuses a copy of the upgrade button's background
		upgradeDrawable = (GradientDrawable)whiteDrawable.getConstantState().newDrawable().mutate();
		upgradeDrawable.setColor(0xFFCCCCCC);
		playMarketLayout.setBackgroundDrawable(upgradeDrawable);
		playMarketLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical );
		
		// Title is 1.2 times the configured size and button labels 0.75 of that, i.e. 0.9 times
		// the base size.
		float fontSizeTitle = FontSettings.getTextSize() * 1.2f;
		float fontSizeMedium = FontSettings.getTextSize() * 1f;
		
		if (titleText != null) titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		styleText(titleText, fontSizeTitle, true);
		styleText(subtitleText, fontSizeMedium, true);
		styleText(versionText, fontSizeMedium, true);
		styleText(playMarketText, fontSizeTitle * 0.75f, false);
		styleText(upgradeText, fontSizeTitle * 0.75f, false);
		
		// The same separator joins version prefix and number and is swapped for a dot when the
		// version is copied.
		String fontNameEnd = StringUtils.getSeparator();
		
		String rv = buildTitle();
		titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
		titleText.setText(rv);
		
		// Subtitle order: custom subtitle, client version, community version, external brand, else
		// this default.
		rv = "Приложение для Андроид";
		String temp = AccountUtils.getCustomSubtitle();
		if( temp != null && temp.length() > 0 ) {
			rv = temp;
		} else if (AccountUtils.isClientVersion()) {
			rv = "Клиентская версия для Android";
		} else if(AccountUtils.isCommunityVersion()) {
			if (AccountUtils.isCorporateForEmployees()) {
				rv = "Корпоративная версия для %s";
			} else if (AccountUtils.isCorporateForClients()) {
				rv = "Клиентская версия для %s";
			} else if (AccountUtils.isClosedCommunity()) {
				rv = "%s версия для закрытых сообществ";
			} else if (AccountUtils.isOpenCommunity()) {
				rv = "%s версия для открытых сообществ";
			}
			// Fills %s with Android; if none of the four community kinds matched, rv still holds
			// the default without %s and stays unchanged.
			rv = String.format(rv, "Android");
		} else if (AccountUtils.isExternalBrand()) {
			rv = BrandInfo.getSubtitle();
		}
		  
		subtitleText.setText( rv );
		rv = AccountUtils.getVersionPrefix() + fontNameEnd + AccountUtils.getVersionNumber();
		versionText.setText( rv );
		
		versionText.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Copies the label with the separator turned into a dot, so prefix and number read
				// as one version string.
				StringUtils.copyText(activity, versionText.getText().toString().replace(fontNameEnd, "."), "app_ver_copy");
				Toast.makeText(activity, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		versionText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps one to five only count; the next tap resets the count and opens the dialog,
				// and the cycle then repeats.
				if( clickCount < 5 ) {
					clickCount++;
				} else {
					clickCount = 0;
					PasswordCheckDialog.PasswordValidator validator = new PasswordCheckDialog.PasswordValidator() {
						
						@Override
						public int validate(String value) {
							// Blank input yields 0, the identifier from TechInfoActivity yields 2,
							// any other text yields 1.
							if( value == null || value.trim().length() == 0 ) {
								return 0;
							}
							if( value.equals( TechInfoActivity.getAppIdentifier()) ) {
								return 2;
							}
							return 1;
						}
					};
					
					PasswordCheckDialog.ConfirmCallback cb = new PasswordCheckDialog.ConfirmCallback() {

						@Override
						public void onResult(int result) {
							// Only result 0 opens the font test screen; other results do nothing
							// here.
							if( result == 0 ) {
								Intent intent = new Intent(activity, FontTestActivity.class);
								BaseActivity.startActivityLogged(activity, intent, "tia:font_test");
							}
						}
					}; 
					
					PasswordCheckDialog.showPasswordDialog(activity, validator, cb );
				}
			}
		});
		
        updateVisibility();
	}
	
	/**
	 * gravityCenter only decides whether the text is made black; gravity is not changed. Null
	 * views are skipped.
	 */
	private void styleText( TextView text, float fontSize, boolean gravityCenter) {
    	if( text != null) {
	    	text.setIncludeFontPadding(false);
	    	if (gravityCenter) text.setTextColor(0xFF000000);
	    	ViewUtils.applyTextSize(text, ApplicationCustom.getAppContext(), fontSize);
    	}
	}
	
	/**
	 * Opens this app's store page in the Play Store app; a refused start or an exception shows the
	 * same failure toast, and an exception is also logged.
	 */
	private void openPlayMarket() {
		try {
			String link = String.format("https://play.google.com/store/apps/details?id=%s", activity.getPackageName());
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData(Uri.parse(link));
			intent.setPackage("com.android.vending");
			if( !BaseActivity.startActivityLogged(activity, intent, "aarc:google_play=" + link ) ) {
				
				Toast.makeText(activity, "Не удалось перейти в Google Play", Toast.LENGTH_LONG).show();
			}
		} catch(Exception e) {
			Logger.logException(e);
		
			Toast.makeText(activity, "Не удалось перейти в Google Play", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns early while an update is running; otherwise it hands DeviceUtils the activity before
	 * executing a new instance.
	 */
	private void startUpdate() {
		if(DeviceUtils.isUpdateRunning()) {
			return;
		}
		
		if (!DeviceUtils.isUpdateRunning()) {
			DeviceUtils.setContext( activity);
			( new DeviceUtils()).execute();
		}
	}
	
	/**
	 * Notifies the listener with a null element and code 5; nothing happens without a listener.
	 */
	public void close() {
		if( this.listener != null ) {
			this.listener.onElementClick(null, 5 );
		}
	}

	/**
	 * Handles forwarded messages and returns false in every path, including handled ones.
	 */
	public boolean handleMessage(Message msg) {
		switch( msg.what ) {
		// arg1 equal to 7 also refreshes button visibility; the version text is rebuilt on every
		// change once views are bound.
		case ElementSync.MESSAGE_CHANGED:
			if( msg.arg1 == 7 ) {
				updateVisibility();
			}
			if (versionText == null)
				return false;
			String postfix = StringUtils.getSeparator();
			String tv = AccountUtils.getVersionPrefix() + postfix + AccountUtils.getVersionNumber();
			versionText.setText( tv );
			return false;

		// Ignored unless obj is a String equal to this app's package; then arg2 equal to 1 marks
		// the store as available.
		case 166:
			if( msg.obj == null || !( msg.obj instanceof String)) {
				return false;
			}
			
			String packageName = (String)msg.obj;
			try {
				if( packageName.equals( activity.getPackageName()) ) {
					this.packageReceived = true;
					this.marketFlag = msg.arg2 == 1;
					this.updateVisibility();
				}
				break;
			} catch (Exception e) {
				break;
			}
		// Both codes rebuild and reapply the bold title; before bindViews titleText is null and
		// the message is skipped.
		case 185:
		case 190:
			if (titleText != null) {
		    	tv = buildTitle();
		    	titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
		    	titleText.setText(tv);
			} else {
		    	return false;
			}
			break;				
		// Recomputes visibility without asking UpdateUtils for a fresh store version, unlike
		// updateVisibility.
		case 140:
	        updateVisibilityState(false);
			break;
		default:
			return false;
		}
		
		return false;
	}
	
	/**
	 * Answers only request code 10: true for RESULT_OK with no data or with chosen item
	 * base_activity_app_about, false otherwise.
	 */
	public boolean onActivityResult( int requestCode, int resultCode, Intent data ) {
		if( requestCode == 10 ) {
			switch( resultCode ) {
			case Activity.RESULT_OK:
				if( data == null ) {
					return true;
				}
				String itemID = BundleUtils.getString(data, "chosen_item_fragment", "");
				boolean processed = false;
				// Strips the prefix and compares the rest; e.g. base_activity_app_about gives
				// app_about and is handled, base_activity_news is not.
				if( itemID.startsWith( "base_activity_") ) {
					processed = itemID.replace( "base_activity_", "").equals("app_about");
				}
				if( processed ) {
					return true;
				}
			// An unmatched RESULT_OK falls through here and returns false like any other result
			// code.
			default:
				return false;
			}
		}
		return false;
	}

	public void refresh() {
		updateVisibility();
	}
	
	/**
	 * Must be called once with the inflated views before the screen is used; it ends by running
	 * setupViews.
	 */
	public void bindViews(TextView titleText, ImageView iconImage,
			TextView subtitleText, TextView versionText,
			ImageView playMarketImage, TextView playMarketText,
			LinearLayout upgradeLayout, ScrollView scrollView, ImageView footerImage, TextView footerText,
			ImageView headerImage, ImageView upgradeImage, TextView upgradeText, LinearLayout playMarketLayout) {
		this.titleText = titleText;
		this.iconImage = iconImage;
		this.subtitleText = subtitleText;
		this.versionText = versionText;
		this.playMarketImage = playMarketImage;
		this.playMarketText = playMarketText;
		this.upgradeLayout = upgradeLayout;
		this.scrollView = scrollView;
		this.footerImage = footerImage;
		this.footerText = footerText;
		
		this.headerImage = headerImage;
		this.upgradeImage = upgradeImage;
		this.upgradeText = upgradeText;
		this.playMarketLayout = playMarketLayout;
		
		setupViews();
	}

	/**
	 * Full refresh that also asks UpdateUtils for a fresh store version when the store button
	 * would show.
	 */
	public void updateVisibility() {
		updateVisibilityState( true );
	}
	
	/**
	 * A configured update URL hides the store button and may show the upgrade button. Otherwise,
	 * for builds that are neither client nor branded, the store button shows only when a newer
	 * version is found. With no store data, or neither case, it keeps its current visibility.
	 */
	public void updateVisibilityState( boolean ignoreMarket ) {
		boolean clientVersion = AccountUtils.isClientVersion();
		
		boolean showPlayMarket = !clientVersion && !AccountUtils.isBranded();
		
		String marketVersion = null;
		String marketUrl = AccountUtils.getUpdateUrl();
		if( marketUrl != null && marketUrl.length() > 0 ) {
			playMarketLayout.setVisibility(LinearLayout.GONE);
		} else if( showPlayMarket ) {
			// A store result from message 166 is enough; without it a cached store version from
			// UpdateUtils is used.
			boolean show = this.packageReceived && this.marketFlag;
			if( !show ) {
				marketVersion = UpdateUtils.getMarketVersion();
				show = marketVersion != null; 
			}
			if( show ) {
				if( ignoreMarket ) {
					UpdateUtils.requestMarketVersion();
				}
				// marketVersion stays null when the store result came from message 166; the
				// newer-version text must be non-empty to show the button.
				String pv = UpdateUtils.getNewerVersion( marketVersion );
				show = pv != null && pv.length() > 0;
				if( playMarketLayout != null ) {
					playMarketLayout.setVisibility(show ? LinearLayout.VISIBLE : LinearLayout.GONE );
				}
			}
		}
		if( upgradeLayout != null ) {
			// The upgrade button needs an update URL and a non-negative update version from
			// DeviceUtils.
			boolean showUpgrade = marketUrl != null && marketUrl.length() > 0;
			if( showUpgrade ) {
				showUpgrade = DeviceUtils.getUpdateVersion() >= 0;
			}
			upgradeLayout.setVisibility(showUpgrade ? LinearLayout.VISIBLE : LinearLayout.GONE );
		}
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.aboutAppInfoUpgradeFromPlayMarketImg:
		case R.id.aboutAppInfoUpgradeFromPlayMarketLayout:
		case R.id.aboutAppInfoUpgradeFromPlayMarketText:
		case R.id.aboutAppInfoUpgradePlayMarketIconImg:
			// Same test as updateVisibilityState at tap time: the store opens only when a newer
			// version is found, and the button is hidden when no store data exists.
			boolean show = this.packageReceived && this.marketFlag;
			String marketUrl = null;
			if( !show ) {
				marketUrl = UpdateUtils.getMarketVersion();
				show = marketUrl != null; 
			}
			if( show ) {
				String pv = UpdateUtils.getNewerVersion( marketUrl );
				show = pv != null && pv.length() > 0;
				if( show ) {
					openPlayMarket();
				}
			} else if( playMarketLayout != null ) {
				playMarketLayout.setVisibility(LinearLayout.GONE);
			}
			return;
		case R.id.aboutAppInfoUpgradeImg:
		case R.id.aboutAppInfoUpgradeLayout:
		case R.id.aboutAppInfoUpgradeText:
			marketUrl = AccountUtils.getUpdateUrl();
			show = marketUrl != null && marketUrl.length() > 0;
			if( show ) {
				show = DeviceUtils.getUpdateVersion() >= 0;
			}
			// Asks for confirmation unless an update is already running; code 2 from the dialog
			// starts the update.
			if( show ) {
				if(!DeviceUtils.isUpdateRunning()) {
					BaseFragment dialog = new BaseFragment("Обновление", "Появилась новая версия приложения. Установить?", 2, -1);
					BaseFragment.DialogResultListener listener = new BaseFragment.DialogResultListener() {
												
						@Override
						public void onResult(BaseFragment dialog, int returnCode) {
							if (returnCode == 2 ) {
								startUpdate();
							}
						}
					};
					DialogActivity.presentDialog(activity, dialog, listener, false);
				}
				return;
			} else if( upgradeLayout != null ) {
				upgradeLayout.setVisibility(LinearLayout.GONE);
			}
			return;
		}
	}
}
