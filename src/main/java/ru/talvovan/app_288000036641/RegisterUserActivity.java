/*
 * Runs a two-step account registration screen. The first step sends the typed email in a signed
 * GET request through CheckEmailTask. A known address switches to a choice between signing in with
 * that email and entering another one; an unknown one opens the full form with the email copied
 * into it. Form widgets carry their POST key as a view tag, so collectFormParams walks the form,
 * collectField turns each tagged view into a value, and RegisterSubmitTask posts the result, then
 * either stores email and password and finishes or maps per-field server errors onto registered
 * error rows. Country, region, province and city spinners form a chain where each selection hides
 * the lower levels and starts a GeoItemsTask whose parsed option list fills the next level.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.about.FontSettings;
import account.AccountUtils;
import logging.CurrentUser;
import app.core.HashUtils;

import util.OptionsParser;
import util.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.ui.AnimationManager;
import app.ui.BackgroundUtils;
import app.ui.BaseTask;
import app.ui.JsonUtils;
import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import org.json.JSONObject;

/**
 * The view fields below are assigned in onCreate; the tasks, spinner callbacks and populate
 * methods only make sense after it has run.
 */
public class RegisterUserActivity extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Widgets of the email step; showEmailExists flips emailFirstStepLayout and
	 * emailSecondStepLayout so that one is visible and the other GONE.
	 */
	private LinearLayout emailTotalLayout;
	private LinearLayout emailFirstStepLayout;
	private Button emailNextButton;
	
	private TextView emailEnterCaption;
	private EditText emailEditText;
	private LinearLayout emailNextBtnLayout;
	
	private LinearLayout emailSecondStepLayout;
	private LinearLayout emailSecondStepBtnsLayout;
	
	private TextView emailSecondStepText;
	
	private Button enterButton;
	private Button continueButton;
	
	/**
	 * Field captions of the full form, styled at full scale by styleTextView.
	 */
	private TextView emailText;
	private TextView passwordText;
	
	private TextView repeatPasswordText;
	private TextView lastNameText;
	private TextView firstNameText;
	private TextView patronymicText;
	private TextView genderText;
	private TextView countryText;
	private TextView regionText;
	private TextView provinceText;
	private TextView cityText;
	private TextView jobPhoneText;
	private TextView phoneText;
	private TextView birthdayText;
	private TextView captionText;
	private CheckBox confidenceCheckBox;
	/**
	 * Explanatory captions under inputs, styled at reduced scale through styleCaption with small
	 * set to true.
	 */
	private TextView passwordInfoText;
	private TextView emailInfoText;
	private TextView phoneCountryCaption;
	private TextView phoneOperatorCaption;
	private TextView phoneNumberCaption;
	private TextView jobPhoneCountryCaption;
	private TextView jobPhoneOperatorCaption;
	private TextView jobPhoneNumberCaption;
	private TextView jobPhoneAddNumberCaption;
	
	private TextView birthdayInfoText;
	/**
	 * Check boxes whose tags are POST keys; collectField sends "on" for a checked box and leaves
	 * an unchecked one out of the request entirely.
	 */
	private CheckBox emailPublicCheckBox;
	private CheckBox phonePublicCheckBox;
	
	
	/**
	 * Row containers. For countryLayout, regionLayout, provinceLayout and cityLayout, visibility
	 * also decides whether getSelectedId reports an id, since a GONE row yields -1.
	 */
	private LinearLayout emailLayout;
	private LinearLayout passwordLayout;
	private LinearLayout repeatPasswordLayout;
	private LinearLayout lastNameLayout;
	private LinearLayout firstNameLayout;
	private LinearLayout patronymicLayout;
	private LinearLayout genderLayout;
	private LinearLayout countryLayout;
	private LinearLayout regionLayout;
	private LinearLayout provinceLayout;
	private LinearLayout cityLayout;
	private LinearLayout jobPhoneLayout;
	private LinearLayout phoneLayout;
	private LinearLayout birthdayLayout;
	
	
	/**
	 * Location spinners are read through getSelectedId by item text, not by position; the gender
	 * spinner is read by its displayed text in collectField.
	 */
	private Spinner genderSpinner;
	private Spinner countrySpinner;
	private Spinner regionSpinner;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	
	/**
	 * Text inputs; each gets a "reg[...]" tag in onCreate that collectFormParams later uses as the
	 * exact POST key.
	 */
	private EditText emailValue;
	private EditText passwordValue;
	private EditText repeatPasswordValue;
	
	private EditText lastNameValue;
	private EditText firstNameValue;
	private EditText patronymicValue;
	
	private EditText phoneCountryCodeValue;
	private EditText phoneOperatorCodeValue;
	private EditText phoneNumberValue;
	
	private EditText jobPhoneCountryCodeValue;
	private EditText jobPhoneOperatorCodeValue;
	private EditText jobPhoneNumberValue;
	private EditText jobPhoneAddNumberValue;
	private EditText birthdayValue;
	private ScrollView emailScrollView;
	private ScrollView formScrollView;
	
	/**
	 * Backing list for the gender spinner; collectField maps the second and third labels to "M"
	 * and "F" by exact text, so renaming an item also requires changing that mapping.
	 */
	private ArrayList<String>genderItems=new ArrayList<String>();
	/**
	 * Country names in spinner order; spinner position N is countryNames.get(N), which
	 * onCountrySelected relies on.
	 */
	private ArrayList<String>countryNames=new ArrayList<String>();
	/**
	 * Keyed by display name rather than position: a repeated name would share one id while both
	 * entries stay in countryNames.
	 */
	private HashMap<String,Integer>countryIds=new HashMap<String,Integer>();
	/**
	 * Phone code per country name as written in the markup, e.g. "+380"; onCountrySelected strips
	 * the plus before filling the phone fields.
	 */
	private HashMap<String,String>countryCodes=new HashMap<String, String>();
	/**
	 * Region, province and city data follow the same name-list plus name-to-id-map pattern; their
	 * contents are replaced in place by the populate methods whenever a GeoItemsTask delivers.
	 */
	private ArrayList<String>regionNames=new ArrayList<String>();
	private HashMap<String,Integer>regionIds=new HashMap<String, Integer>();
	private ArrayList<String>provinceNames=new ArrayList<String>();
	private HashMap<String,Integer>provinceIds=new HashMap<String,Integer>();
	private ArrayList<String>cityNames=new ArrayList<String>();
	private HashMap<String,Integer>cityIds=new HashMap<String,Integer>();
	
	/**
	 * Each adapter wraps its name list directly, so the populate methods mutate the list and call
	 * notifyDataSetChanged instead of building a new adapter; a null adapter makes those methods
	 * drop the incoming data.
	 */
	private ArrayAdapter<String>countryAdapter=null;
	private ArrayAdapter<String>regionAdapter=null;
	private ArrayAdapter<String>provinceAdapter=null;
	private ArrayAdapter<String>cityAdapter=null;
	
	
	/**
	 * Left label column of each form row; updateLayoutWidths sets every one to a third of the
	 * window width, so a row added to the layout must be added here too to stay aligned.
	 */
	private ArrayList<LinearLayout>leftLayouts=new ArrayList<LinearLayout>();
	
	
	private ArrayList<LinearLayout>unusedLayouts=new ArrayList<LinearLayout>();
	
	/**
	 * Error keys in registration order; showServerErrors uses the smallest index among the
	 * reported keys to decide which row to scroll to, so earlier registration means higher scroll
	 * priority.
	 */
	private ArrayList<String>errorTags=new ArrayList<String>();
	/**
	 * Maps server error keys to the view showing them; several keys may point at the same view,
	 * such as the four mobile phone keys.
	 */
	private Map<String,View>errorViews=new HashMap<String,View>();
	
	/**
	 * The single progress popup; showProgress dismisses the current one before possibly creating a
	 * new one, so this field never tracks two at once.
	 */
	private PopupWindow progressPopup=null;
	/**
	 * Text scale derived from the font setting in onCreate; every style helper multiplies it in,
	 * so it must be set before any of them runs.
	 */
	public float density=0;
    
    /**
     * Builds both screens in one pass. Order matters: density is computed before any style helper,
     * tags and error views are registered before anything can submit, and leftLayouts is filled
     * before updateLayoutWidths. The country spinner gets its selection before the region adapter
     * is built; this works because region data only arrives from a network task and
     * populateRegions drops data while regionAdapter is still null. It ends with the email step
     * visible and the form GONE.
     */
    @Override
protected void onCreate (Bundle savedInstanceState){
	    	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_user_registration_layout);
	
	
	///////////email layout	
			
			density = ViewUtils.fontScale((int) FontSettings.getTextSize());
			// Scrollbars on both scroll views are kept from fading out, so they stay visible while
			// the page is idle.
			emailScrollView = (ScrollView) findViewById(R.id.registrationEmailScrollView);
			emailScrollView.setScrollbarFadingEnabled(false);
			
			
			emailTotalLayout = (LinearLayout) findViewById(R.id.registrationEmailTotalLayout);
			emailFirstStepLayout = (LinearLayout) findViewById(R.id.registrationEmailFirstStepLayout);
			emailEnterCaption = (TextView) findViewById(R.id.registrationEmailEnterCaption);
			emailEditText = (EditText) findViewById(R.id.registrationEmailEditText);
			emailNextBtnLayout = (LinearLayout) findViewById(R.id.registrationEmailNextBtnLayout);
			emailNextButton = (Button) findViewById(R.id.registrationEmailNextBtn);
			emailSecondStepLayout =  (LinearLayout) findViewById(R.id.registrationEmailSecondStepLayout);
			emailSecondStepText =  (TextView) findViewById(R.id.registrationEmailSecondStepText);
			
			
			emailSecondStepBtnsLayout = (LinearLayout) findViewById(R.id.registrationEmailSecondStepBtnsLayout);
			enterButton = (Button) findViewById(R.id.registrationEmailSecondStepBtnEnter);
			continueButton = (Button) findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);
			
			// Next on the email step: an address that is empty after normalization only shows a
			// toast; otherwise a signed check URL is built, and CheckEmailTask decides, after the
			// server replies, whether the second step or the form appears.
			emailNextButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							String email = StringUtils.normalize(emailEditText.getEditableText().toString());
							if ((email == null) || (email.length() == 0)) {
								String message = "Необходимо ввести email";
								Toast.makeText(RegisterUserActivity.this, message, Toast.LENGTH_LONG).show();
								return;
							}
							
							// buildEmailCheckUrl returns null only when building the URL throws.
							String url = buildEmailCheckUrl(email, "YOUR_SECRET_KEY");
							if (url == null) {
								String error = "Нет ссылки для проверки email";
								Toast.makeText(RegisterUserActivity.this, error, Toast.LENGTH_LONG).show();
								return;
							}
							{
								CheckEmailTask task = new CheckEmailTask(RegisterUserActivity.this, url);
								task.execute();
							}
						}
					}
					);
			
			// Starts on the first step: the email input is visible and the "already registered"
			// block hidden.
			showEmailExists(false, "");
			// Sign-in choice for a known email: stores an account holding only that email and
			// closes with RESULT_OK.
			enterButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							finishWithEmail();
						}
					}
					);
			// Clears the typed email and returns to the first step so another address can be
			// checked.
			continueButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (emailEditText != null) {
								emailEditText.setText("");
							}
							
							showEmailExists(false, "");
						}
					}
					);
			
			styleButton(emailNextButton);
			
			styleButton(enterButton);
			styleButton(continueButton);
			
			ViewUtils.applyTheme(emailEnterCaption, this);
			ViewUtils.applyFont(emailEnterCaption);
			emailEnterCaption.setTextColor(Color.BLACK);
			ViewUtils.applyTheme(emailEditText, this);
			ViewUtils.applyFont(emailEditText);
			
			ViewUtils.applyTheme(emailSecondStepText, this);
			ViewUtils.applyFont(emailSecondStepText);
			emailSecondStepText.setTextColor(Color.BLACK);
			
	
		
			
			// The form stays GONE until CheckEmailTask reports that no user matched the email;
			// showRegistrationForm then swaps the two scroll views.
			formScrollView = (ScrollView) findViewById(R.id.registrationScrollView);
			formScrollView.setScrollbarFadingEnabled(false);
			
			
			emailScrollView.setVisibility(View.VISIBLE);
			formScrollView.setVisibility(View.GONE);
		
			
	/////////////////////email and password area
			emailText=(TextView) findViewById(R.id.registrationEmailText);
			passwordText=(TextView) findViewById(R.id.registrationPasswordText);
		
		
	
	//////////////names area///////////////////////////////////
			
			
			repeatPasswordText=(TextView) findViewById(R.id.registrationRepeatPasswordText);
			lastNameText=(TextView) findViewById(R.id.registrationLastNameText);
			firstNameText=(TextView) findViewById(R.id.registrationFirstNameText);
			patronymicText=(TextView) findViewById(R.id.registrationPatronymicText);
			
	//////////////names area///////////////////////////////////
	
	//////////////////////geographic area ///////////////////////
			genderText=(TextView) findViewById(R.id.registrationGenderText);
			countryText=(TextView) findViewById(R.id.registrationCountryText);			
			regionText=(TextView) findViewById(R.id.registrationRegionText);
			provinceText=(TextView) findViewById(R.id.registrationProvinceText);
			cityText=(TextView) findViewById(R.id.registrationCityText);
			
	//////////////////////geographic area///////////////////////
	
	//////////////////////phones area//////////////////////////
			jobPhoneText=(TextView) findViewById(R.id.registationJobPhoneText);
			phoneText=(TextView) findViewById(R.id.registrationPhoneText);
	//////////////////////phones area//////////////////////////
	
	
	////////////////birthday area/////////////////////////////
			birthdayText=(TextView) findViewById(R.id.registrationBirthdayText);
	////////////////birthday area/////////////////////////////
	
	////////////////confidence and agreement///////////////////
			captionText=(TextView) findViewById(R.id.registrationCaption);
			confidenceCheckBox=(CheckBox) findViewById(R.id.registrationConfidenceCheckBox);
	
	////////////////confidence and agreement///////////////////
			
	
	//////////////additional info ////////////////////////////
			passwordInfoText=(TextView) findViewById(R.id.registrationPasswordInfoText);
			emailInfoText=(TextView) findViewById(R.id.registrationEmailInfoText);	
			phoneCountryCaption=(TextView) findViewById(R.id.registrationPhoneCountryCaptionTxt);
			phoneOperatorCaption=(TextView) findViewById(R.id.registrationPhoneOperatorCaptionTxt);			
			phoneNumberCaption=(TextView) findViewById(R.id.registrationPhoneNumberCaptionTxt);
			jobPhoneCountryCaption=(TextView) findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
			jobPhoneOperatorCaption=(TextView) findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);			
			jobPhoneNumberCaption=(TextView) findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
			jobPhoneAddNumberCaption=(TextView) findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
		
			birthdayInfoText=(TextView) findViewById(R.id.registrationBirthdayInfoText);
	//////////////additional info ////////////////////////////
			
			
	///////////////check boxes/////////////////////////////////
			emailPublicCheckBox=(CheckBox) findViewById(R.id.registrationEmailVisibleCheckBox);
			emailPublicCheckBox.setTag("reg[email_ispublic]");
			phonePublicCheckBox=(CheckBox) findViewById(R.id.registrationPhoneVisibleCheckBox);
			phonePublicCheckBox.setTag("reg[is_mobile_phone_visible]");
	///////////////check boxes/////////////////////////////////
	
	
		
			
			styleTextView(emailText);
			styleTextView(passwordText);
			styleTextView(repeatPasswordText);
			styleTextView(lastNameText);
			styleTextView(firstNameText);
			styleTextView(patronymicText);
			styleTextView(genderText);
			styleTextView(countryText);			
			styleTextView(regionText);
			styleTextView(provinceText);
			styleTextView(cityText);
			
			styleTextView(jobPhoneText);
			styleTextView(phoneText);			
			styleTextView(birthdayText);
			
			TextView jobPhonePlusCode=(TextView) findViewById(R.id.registrationJobPhoneCountryCodePlusTxt);
			styleTextView(jobPhonePlusCode);
			TextView jobPhonePlusClarify=(TextView) findViewById(R.id.registrationJobPhonePlusCaptionTxt);
			styleTextView(jobPhonePlusClarify);
				
			
			TextView phonePlusCode=(TextView) findViewById(R.id.registrationPhoneCodePlusTxt);
			styleTextView(phonePlusCode);
			TextView phonePlusClarify=(TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption);
			styleTextView(phonePlusClarify);
		
			
			// Info captions use styleCaption with small true, which scales them to 70% of density.
			styleCaption(passwordInfoText, true);
			styleCaption(emailInfoText,true);
			styleCaption(birthdayInfoText,true);
			
			styleCaption(phoneCountryCaption,true);
			styleCaption(phoneOperatorCaption,true);			
			styleCaption(phoneNumberCaption,true);
			styleCaption(jobPhoneCountryCaption,true);
			styleCaption(jobPhoneOperatorCaption,true);			
			styleCaption(jobPhoneNumberCaption,true);
			styleCaption(jobPhoneAddNumberCaption,true);
			
			
			
			styleCheckBox(emailPublicCheckBox);
			styleCheckBox(phonePublicCheckBox);
		
			
			emailLayout=(LinearLayout) findViewById(R.id.registrationEmailLayout);
			
			passwordLayout=(LinearLayout) findViewById(R.id.registrationPasswordLayout);
			repeatPasswordLayout= (LinearLayout) findViewById(R.id.registrationPasswordRepeatLayout);
			firstNameLayout=(LinearLayout)findViewById(R.id.registrationFirstNameLayout);
			lastNameLayout=(LinearLayout)findViewById(R.id.registrationLastNameLayout);
			patronymicLayout=(LinearLayout)findViewById(R.id.registrationPatronymicLayout);
			genderLayout=(LinearLayout)findViewById(R.id.registrationGenderLayout);
			phoneLayout=(LinearLayout)findViewById(R.id.registrationPhoneLayout);
			jobPhoneLayout=(LinearLayout)findViewById(R.id.registrationJobPhoneLayout);
			
			birthdayLayout=(LinearLayout) findViewById(R.id.registrationBirthdayLayout);
			
			countryLayout=(LinearLayout) findViewById(R.id.registrationCountryLayout);
			regionLayout=(LinearLayout) findViewById(R.id.registrationRegionLayout);
			provinceLayout=(LinearLayout) findViewById(R.id.registrationProvinceLayout);
			cityLayout=(LinearLayout) findViewById(R.id.registrationCityLayout);
		
			
			
			
			// Html.fromHtml turns the anchor markup into a link span coloured by setLinkTextColor;
			// only the checkbox below gets LinkMovementMethod, which is what makes a link respond
			// to taps.
			captionText.setLinkTextColor(Color.parseColor("#002880"));
			captionText.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://shop.example/agreement\">пользовательского соглашения</a>"));
			
			styleCaption(captionText, true);
			
			ViewUtils.applyFont(confidenceCheckBox);
			confidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
			confidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>","https://vendor.example/privacy" )));
			// The checkbox starts unchecked and is made VISIBLE below; with both true,
			// isConfidenceNotAccepted blocks every submit until it is ticked.
			confidenceCheckBox.setChecked(false);
			styleCaption(confidenceCheckBox, true);
			
			confidenceCheckBox.setVisibility(View.VISIBLE);
			confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
			
			
			
			
			// Explanatory texts for the password, email and birthday fields, shown as plain text
			// under the inputs.
			passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
			emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
			birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");
			
			
			
			
	//////////////////////////input areas//////////mail password/////////////////////////////////////////
			emailValue=(EditText) findViewById(R.id.registrationEmailValue);
			// Tag strings are sent verbatim as POST keys; the matching error keys registered
			// further down are the same names without the "reg[" and "]" wrapper, e.g.
			// "reg[email]" pairs with "email".
			emailValue.setTag("reg[email]");
			
			
			passwordValue=(EditText)findViewById(R.id.registrationPasswordlValue);
			passwordValue.setTag("reg[password]");
			
			
			repeatPasswordValue= (EditText) findViewById(R.id.registrationRepeatPasswordValue);
			repeatPasswordValue.setTag("reg[password2]");
			
			
	//////////////////////////input areas//////////names//////////////////////////////////////////
			firstNameValue=(EditText) findViewById(R.id.registrationFirstNameValue);
			firstNameValue.setTag("reg[name]");
			
			lastNameValue=(EditText) findViewById(R.id.registrationLastNameValue);
			lastNameValue.setTag("reg[familia]");
			
			patronymicValue=(EditText) findViewById(R.id.registrationPatronymicValue);
			patronymicValue.setTag("reg[otchestvo]");
			
	//////////////////////////input areas//////////names/////////////////////////////////////////
			
	//////////////////////////input areas//////////phones////////////////////////////////////////
			
			phoneCountryCodeValue=(EditText)findViewById(R.id.registrationPhoneCountryCodeValue);
			// The mobile phone is split into country, operator and number inputs sent as three
			// separate keys; the country part is filled automatically from the selected country by
			// setPhoneCountryCode.
			phoneCountryCodeValue.setTag("reg[mobile_phone_country]");
			
			phoneOperatorCodeValue=(EditText)findViewById(R.id.registrationPhoneOperatorCodeValue);
			phoneOperatorCodeValue.setTag("reg[mobile_phone_sity]");
			
			phoneNumberValue=(EditText)findViewById(R.id.registrationPhoneNumberValue);
			phoneNumberValue.setTag("reg[mobile_phone_phone]");
			
			birthdayValue=(EditText) findViewById(R.id.registrationBirthdayValue);
			// Marker tag, not a POST key: collectField recognizes it and sends the parsed date as
			// reg[birth_day], reg[birth_month] and reg[birth_year] instead.
			birthdayValue.setTag("BIRTHDAY_VALUE");
			
			
			
			jobPhoneCountryCodeValue=(EditText)findViewById(R.id.registrationJobPhoneCountryCodeValue);
			jobPhoneCountryCodeValue.setTag("reg[work_phone_country]");
			
			jobPhoneOperatorCodeValue=(EditText)findViewById(R.id.registrationJobPhoneOperatorCodeValue);
			jobPhoneOperatorCodeValue.setTag("reg[work_phone_sity]");
			
			jobPhoneNumberValue=(EditText)findViewById(R.id.registrationJobPhoneNumberValue);
			jobPhoneNumberValue.setTag("reg[work_phone_phone]");
			
			jobPhoneAddNumberValue=(EditText)findViewById(R.id.registrationJobPhoneAddNumberValue);
			jobPhoneAddNumberValue.setTag("reg[work_phone_additional]");
			
	//////////////////////////input areas//////////phones//////////////////////////////////////////
			
			
	////////////////styling inputs////////////////
			
			styleEditText(emailValue);
			styleEditText(passwordValue);
			styleEditText(repeatPasswordValue);
			
			styleEditText(firstNameValue);
			styleEditText(lastNameValue);
			styleEditText(patronymicValue);
	
			styleEditText(phoneCountryCodeValue);
			styleEditText(phoneOperatorCodeValue);
			styleEditText(phoneNumberValue);
			
			styleEditText(jobPhoneCountryCodeValue);
			styleEditText(jobPhoneOperatorCodeValue);
			styleEditText(jobPhoneNumberValue);
			styleEditText(jobPhoneAddNumberValue);
			
			styleEditText(birthdayValue);
	
	////////////////styling inputs///////////////////	
			
	//////////////////register error views/////////////////////
			registerErrorView("email", findViewById(R.id.registrationWrongEmailText));
			registerErrorView("password", findViewById(R.id.registrationWrongPasswordText));	
			registerErrorView("password2", findViewById(R.id.registrationWrongPasswordRepeatText));
			registerErrorView("name", findViewById(R.id.registrationWrongFirstNameText));	
			registerErrorView("familia", findViewById(R.id.registrationWrongLastNameText));
			registerErrorView("otchestvo", findViewById(R.id.registrationWrongPatronymicText));
			
			registerErrorView("mobile_phone_country", findViewById(R.id.registrationWrongPhoneText));
			registerErrorView("mobile_phone_sity", findViewById(R.id.registrationWrongPhoneText));
			registerErrorView("mobile_phone_phone", findViewById(R.id.registrationWrongPhoneText));
			registerErrorView("mobile_phone", findViewById(R.id.registrationWrongPhoneText));
			
			registerErrorView("birthday", findViewById(R.id.registrationWrongBirthdayText));	
			registerErrorView("birth_day", findViewById(R.id.registrationWrongBirthdayText));
			registerErrorView("birth_month", findViewById(R.id.registrationWrongBirthdayText));
			registerErrorView("birth_year", findViewById(R.id.registrationWrongBirthdayText));
			
			registerErrorView("work_phone_country", findViewById(R.id.registrationWrongJobPhoneText));	
			registerErrorView("work_phone_sity", findViewById(R.id.registrationWrongJobPhoneText));
			registerErrorView("work_phone_phone", findViewById(R.id.registrationWrongJobPhoneText));
			registerErrorView("work_phone_additional", findViewById(R.id.registrationWrongJobPhoneText));
			
			registerErrorView("sex", findViewById(R.id.registrationWrongGenderText));
			registerErrorView("country", findViewById(R.id.registrationWrongCountryText));
			registerErrorView("region", findViewById(R.id.registrationWrongRegionText));
			registerErrorView("region_part", findViewById(R.id.registrationWrongProvinceText));
			registerErrorView("sity", findViewById(R.id.registrationWrongCityText));
			
			
	//////////////////register error views/////////////////////
		
			
			sizeInputWidth(jobPhoneCountryCodeValue, jobPhoneCountryCaption, 4, false);
			sizeInputWidth(jobPhoneOperatorCodeValue, jobPhoneOperatorCaption, 4, false);
			sizeInputWidth(jobPhoneNumberValue, jobPhoneNumberCaption, 10, false);
						
			sizeInputWidth(jobPhoneAddNumberValue, jobPhoneAddNumberCaption, 4,true);
			
			
			sizeInputWidth(phoneCountryCodeValue, phoneCountryCaption, 4,false);
			sizeInputWidth(phoneOperatorCodeValue, phoneOperatorCaption, 4,false);
			sizeInputWidth(phoneNumberValue, phoneNumberCaption, 10,true);
			
			// Left columns of every row, resized together by updateLayoutWidths now and on
			// configuration changes.
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
			leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));
			
			
			
	/////////registration button////////////////////////
			
			Button btn=(Button) findViewById(R.id.registrationBtn);
			btn.setAllCaps(false);
			btn.setTextColor(Color.parseColor("#FFFFFF"));
	        
	        Drawable backDrawable=ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
	        if (backDrawable!=null){
	            BackgroundUtils.setBackground(btn,backDrawable);
	            ViewUtils.applyScale(btn,density);
	            // A copy of the background's constant state is mutated before recolouring, so the
	            // drawable loaded from the resource keeps its original colour; the cast requires
	            // that resource to be a GradientDrawable.
	            backDrawable=btn.getBackground().getConstantState().newDrawable().mutate();
	            ((android.graphics.drawable.GradientDrawable)backDrawable).setColor(Color.parseColor("#00B955"));
	            BackgroundUtils.setBackground(btn,backDrawable);
	        }
	        int margin=ViewUtils.dpToPx(20.0f,this);
	        btn.setPadding(margin,0,margin,0);
				
			// Submit: blocked with a toast while the privacy box is unchecked; a null or empty URL
			// from buildSubmitUrl makes the click do nothing; otherwise the current form values
			// are posted by RegisterSubmitTask.
			btn.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isConfidenceNotAccepted()) {
								String message = "Необходимо принять условия конфиденциальности!";
								Toast.makeText(RegisterUserActivity.this, message, Toast.LENGTH_LONG).show();
								return;
							}
							String url=buildSubmitUrl();
							if ((url!=null) && (url.length()!=0)){
								HashMap<String, String> params=collectFormParams();
								RegisterSubmitTask task=new RegisterSubmitTask(RegisterUserActivity.this,url,params);
								task.execute();
								
							}
							
						}
					}
					);
	////////////////sex Area/////////////////////////////////////
			genderItems.clear();
			genderItems.add("Не выбрано");
			genderItems.add("Мужской");
			genderItems.add("Женский");
			
			// Same styling for closed and dropdown rows: white background, theme and density
			// scale, with 5dp vertical padding added only in the dropdown. A null view from the
			// superclass falls back to convertView.
			ArrayAdapter<String>gendersAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,genderItems){
				
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view=super.getDropDownView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					int dim=ViewUtils.dpToPx(5,RegisterUserActivity.this);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					txt.setPadding(0,dim,txt.getPaddingRight(),dim);
					ViewUtils.applyScale(txt,density);
					
					return view;
				}
				
				
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=super.getView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					ViewUtils.applyScale(txt,density);
					return txt;
				}
			};
			
			
			
			genderSpinner=(Spinner) findViewById(R.id.registrationGenderSpinner);
			genderSpinner.setTag("reg[sex]");
			genderSpinner.setAdapter(gendersAdapter);
			genderSpinner.setSelection(0);
			// The gender listener reacts to nothing; the value is read only at submit time.
			genderSpinner.setOnItemSelectedListener(
					new OnItemSelectedListener() {
						
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
						
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							
							
						}
					}
					);
	
	
	///        General Countries
			int defIndex=loadCountries();
			
			// Region, province and city rows start hidden and the phone country codes empty; they
			// change only after a country with a positive id is selected and its regions load.
			hideRegionProvinceCity();
			
			
			// Unlike the gender adapter, long names are not ellipsized, and in the dropdown they
			// wrap over several lines.
			countryAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,countryNames){
				
				
				
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view=super.getDropDownView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					txt.setSingleLine(false);
					int dim=ViewUtils.dpToPx(5,RegisterUserActivity.this);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					txt.setPadding(0,dim,txt.getPaddingRight(),dim);
					ViewUtils.applyScale(txt,density);
					
					return view;
				}
				
				
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=super.getView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					ViewUtils.applyScale(txt,density);
					return txt;
				}
				
				// Every entry, including the placeholder, is selectable; choosing the placeholder
				// simply hides the lower levels in onCountrySelected.
				@Override
				public  boolean isEnabled(int position) {
					return true;
				}
			};
		
	    	        
	        countrySpinner=(Spinner) findViewById(R.id.registrationCountrySpinner);
	        countrySpinner.setTag("reg[country]");
	        countrySpinner.setAdapter(countryAdapter);
	        countrySpinner.setOnItemSelectedListener(
	        		new OnItemSelectedListener() {
						
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
						
						@Override
						public void onItemSelected(AdapterView<?> adp, View arg1,
								int index, long arg3) {
							// Negative positions are ignored; any valid position hides the lower
							// rows and may start a region load.
							if (index>=0) {
								onCountrySelected(index);
							}
						}
					}
	        		);
	        // Selects the option marked selected in the embedded country list; with that list this
	        // is index 1, the first entry after the placeholder. When the spinner reports it,
	        // onCountrySelected loads that country's regions.
	        countrySpinner.setSelection(defIndex);
	       
	        
	       
	        
	        
	        
	///////regions///////////////////////////////////
			regionAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,regionNames){
				
				
				
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view=super.getDropDownView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					txt.setSingleLine(false);
					int dim=ViewUtils.dpToPx(5,RegisterUserActivity.this);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					txt.setPadding(0,dim,txt.getPaddingRight(),dim);
					ViewUtils.applyScale(txt,density);
					
					return view;
				}
				
				
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=super.getView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					ViewUtils.applyScale(txt,density);
					return txt;
				}
				
				@Override
				public  boolean isEnabled(int position) {
					return true;
				}
			};
        
        regionSpinner=(Spinner) findViewById(R.id.registrationRegionSpinner);
        regionSpinner.setTag("reg[region]");
        regionSpinner.setAdapter(regionAdapter);
        // A region change hides province and city, then loads provinces for country id 2 or cities
        // for any other country.
        regionSpinner.setOnItemSelectedListener(
        		new OnItemSelectedListener() {
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
					
					@Override
					public void onItemSelected(AdapterView<?> adp, View arg1,
							int index, long arg3) {
						if (index>=0) {
							onRegionSelected(index);
						}
					}
				}
        		);
        
	///////regions///////////////////////////////////////
        
	////province///////////////////////////////////
			provinceAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,provinceNames){
				
				
				
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view=super.getDropDownView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					txt.setSingleLine(false);
					int dim=ViewUtils.dpToPx(5,RegisterUserActivity.this);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					txt.setPadding(0,dim,txt.getPaddingRight(),dim);
					ViewUtils.applyScale(txt,density);
					
					return view;
				}
				
				
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=super.getView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					ViewUtils.applyScale(txt,density);
					return txt;
				}
				
				@Override
				public  boolean isEnabled(int position) {
					return true;
				}
			};
        
        provinceSpinner=(Spinner) findViewById(R.id.registrationProvinceSpinner);
        provinceSpinner.setTag("reg[region_part]");
        provinceSpinner.setAdapter(provinceAdapter);
        // A province change loads cities; onProvinceSelected ignores it unless a region is chosen
        // and the country id is 2.
        provinceSpinner.setOnItemSelectedListener(
        		new OnItemSelectedListener() {
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
					
					@Override
					public void onItemSelected(AdapterView<?> adp, View arg1,
							int index, long arg3) {
						if (index>=0) {
							onProvinceSelected(index);
						}
					}
				}
        		);
        
	///////province//////////////////////////////////
        
	
    //////cities//////////////////////////////////
			cityAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,cityNames){
				
				
				
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view=super.getDropDownView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					txt.setSingleLine(false);
					int dim=ViewUtils.dpToPx(5,RegisterUserActivity.this);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					txt.setPadding(0,dim,txt.getPaddingRight(),dim);
					ViewUtils.applyScale(txt,density);
					
					return view;
				}
				
				
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=super.getView(position, convertView, parent);
					if (view==null) return convertView;
					TextView txt=(TextView) view;
					view.setBackgroundColor(Color.WHITE);
					txt.setEllipsize(null);
					ViewUtils.applyTheme(txt,RegisterUserActivity.this);
					ViewUtils.applyScale(txt,density);
					return txt;
				}
				
				@Override
				public  boolean isEnabled(int position) {
					return true;
				}
			};
        
        // The city spinner has no selection listener: it is the last level and is only read at
        // submit time through getCityId.
        citySpinner=(Spinner) findViewById(R.id.registrationCitySpinner);
        citySpinner.setTag("reg[sity]");
        citySpinner.setAdapter(cityAdapter);
        
	    	        	
		
	        // Hides every registered error row so the form opens without error text; it needs the
	        // error views registered above.
	        clearErrors();
	    	        
	        // Sizes the label columns for the current window width.
	        updateLayoutWidths();
	        
	        setupActionBar();
	        
    	        
 
	}
    
    
    
    
    
    /**
     * Recomputes the label column widths for the new window width when a configuration change is
     * delivered to the activity.
     */
    @Override
public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	updateLayoutWidths();
    }

    
   /**
    * Only the up arrow has an action, closing the screen; true is returned for every item.
    */
   @Override
public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		if (id==android.R.id.home) {
			finish();
		}
		return true;
	}

	/**
	 * Any progress popup is dismissed when the activity pauses or stops, so it cannot outlive the
	 * visible window; a task finishing later only calls showProgress(false) again.
	 */
	@Override
public void onPause() {
	showProgress(false);
		super.onPause();
	}
	
   @Override
public void onStop() {
    	showProgress(false);
       super.onStop();
    }
   
   /**
    * Thin wrappers over getSelectedId for each location level.
    */
   public int getCountryId(){
	   return getSelectedId(countryLayout, countrySpinner, countryNames, countryIds);
   }
   
   public int getRegionId(){
	   return getSelectedId(regionLayout, regionSpinner, regionNames, regionIds);
   }
   
   public int getProvinceId(){
	   return getSelectedId(provinceLayout, provinceSpinner, provinceNames, provinceIds);
   }
   
   public int getCityId(){
	   return getSelectedId(cityLayout, citySpinner, cityNames, cityIds);
   }
   
   
   /**
    * Returns the server id of the spinner's current item, or -1 when the row is null or GONE, the
    * spinner or data is missing, nothing is selected, or the displayed name has no entry. For
    * example, with "Россия" selected it returns 2, while the country placeholder yields whatever
    * loadCountries stored for its empty value.
    */
   public int getSelectedId(LinearLayout layout,Spinner spinner,ArrayList<String>names,HashMap<String,Integer>ids){
	   if (layout==null) return -1;
	   if (layout.getVisibility()==View.GONE) return -1;
	   if (spinner==null) return -1;
	   if (names.size()==0) return -1;
	   if (ids.size()==0) return -1;
	   
	   
	   Object item=spinner.getSelectedItem();
	   
	   
	   if (item==null) return -1; 
	   
	   String name=item.toString();
	   
	   // The lookup is by the item's text, so two entries with the same name both resolve to the
	   // id stored last under that name.
	   Integer customValue=ids.get(name);
	   return (customValue==null) ? (-1) : (customValue.intValue());
   }
   
   
/**
 * Checks whether the email is already registered. It is static and keeps the activity explicitly,
 * consulting isActive before touching it; onPreExecute resets its state, doInBackground fills
 * errorMessage, userFound and siteOnline, and onPostExecute picks one of three outcomes.
 */
public static class CheckEmailTask extends BaseTask{
	   	private RegisterUserActivity activity=null;
	   	private String url=null;
	   	
	   	
	   	/**
	   	 * Non-empty after doInBackground means failure: a toast replaces any screen change.
	   	 */
	   	private String errorMessage="";
	   	private String siteOnline="";
	   	private boolean hasSiteOnline=false;
	   	/**
	   	 * True only when the reply parsed and contained a "user" object.
	   	 */
	   	private boolean userFound=false;
	   	private String responseBody=null;
	   	
	   	public  CheckEmailTask(RegisterUserActivity theActivity,String theUrl){
	   		activity=theActivity;
	   		url=theUrl;
	   	}
	   	
	   	
	   	/**
	   	 * Returns true only for JSON without a non-empty "error" field and with a "user" object.
	   	 * Both rejections leave errorMessage empty, so a reply like {"error":"x"} or {} leads
	   	 * onPostExecute to open the registration form; only a parse exception sets the format
	   	 * error message.
	   	 */
	   	private boolean parseResponse(String response){
	   		try{
	   			JSONObject json=new JSONObject(response);
	   			
	   			String errorString=JsonUtils.getString(json,"error", "");
	   			
	   			if (errorString.length()>0) return false;
	   			
	   			JSONObject obj=JsonUtils.getObject(json, "user", null);
	   			if (obj==null) return false;
	   			
	   			userFound=true;
	   			errorMessage="";
	   			
	   			// site_online is read from the top-level object, not from "user"; any non-empty
	   			// value sets hasSiteOnline.
	   			siteOnline=JsonUtils.getString(json,"site_online","");
	   			if (siteOnline.length()>0) hasSiteOnline=true;
	   			return true;
	   		}
	   		
	   		catch(Exception e)
	   		{
	   			Logger.logException(e);
	   		}
	   		
	   		
	   		errorMessage="Ошибка - неправильный формат ответа";
	   		return false;
	   	}
	   	
	   	
	   	
	   	
		@Override
		public boolean isActive() {		
			return BaseActivity.isAlive(activity);
		}

		/**
		 * GETs the check URL; any non-200 code sets an error naming the code, e.g. 503 gives a
		 * message ending "= 503". The body is read and parsed; the connection is closed explicitly
		 * on the two failure paths.
		 */
		@Override
protected Void doInBackground(Void... params) {
			if (isActive()==false) return null;
			
			try{
				URL urlObj=new URL(url);
				HttpURLConnection conn=(HttpURLConnection) urlObj.openConnection();
				
				UserAgentHelper.applyUserAgent(conn);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("charset", "utf-8");
				conn.setUseCaches(false);
				
				int code=conn.getResponseCode();
				if (code!=HttpURLConnection.HTTP_OK) {
					errorMessage="Ошибка - неправильный код ответа = "+String.valueOf(code);
					Logger.warn("RUA","checkemail responseCode error="+errorMessage+" url="+url);
					Logger.closeConnection(conn);
					return null;
				}
			
				
				InputStream stream=conn.getInputStream();
				responseBody=StringUtils.readStream(stream);
				
				if (parseResponse(responseBody)==false){
					Logger.warn("RUA",String.format("checkemail Error wrong response - post url=%s e=%s resp=%s",
							   url, errorMessage, StringUtils.orDefault(responseBody,"(null)")));
					Logger.closeConnection(conn);
					return null;
					
				}
				
				
				// The values "mobile" and "desktop", compared case-insensitively, are dropped so
				// showEmailExists omits the platform clause from its text; any other value is
				// shown as is.
				if (hasSiteOnline){
					if ((siteOnline.toLowerCase().equals("mobile")==true) ||
							(siteOnline.toLowerCase().equals("desktop")==true)){
						siteOnline="";
					}
				}
				
				
				
			}
			
			
			catch(IOException  e)
			{
				// Only IOException is caught here; JSON problems are handled inside parseResponse.
				Logger.logException(e);
				Logger.error("RUA", String.format("Error checkemail - url=%s resp=%s", 
						url, StringUtils.orDefault(responseBody,"(null)")),e);
				errorMessage="Ошибка"+CurrentUser.detailText(" - не удалось сделать запрос на сервер");
			}
			
			return null;
		}
		
		
		/**
		 * Does nothing if the activity is gone; otherwise hides progress and keyboard, then, in
		 * this priority, toasts the error, shows the "already registered" step, or opens the form
		 * with the checked email copied in.
		 */
		@Override
protected void onPostExecute(Void param) {
			
			
			
			if (isActive()==false) return;
			
			
			activity.showProgress(false);	
			activity.hideKeyboard();
			
			if (errorMessage.length()>0){
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
			else if (userFound==true){
				activity.showEmailExists(true, siteOnline);
			}
			else{
				activity.showRegistrationForm(false);
			}
			
		
		
			
		}

		/**
		 * Resets results so the flags describe only this run, then shows the blocking progress
		 * popup if the activity is alive.
		 */
		@Override
protected void onPreExecute() {
			errorMessage="";
			siteOnline="";
			hasSiteOnline=false;
			userFound=false;
			
			if (isActive()==true) activity.showProgress(true);
		}
		
		
		
	   	
	   	
	    
		
		
	}

	
	
/**
 * Posts the collected form. Same lifecycle pattern as CheckEmailTask: onPreExecute resets and
 * shows progress, doInBackground sends and parses, onPostExecute either completes registration or
 * hands fieldErrors to showServerErrors.
 */
public static class RegisterSubmitTask extends BaseTask {
	   private RegisterUserActivity activity=null;
	   private String url=null;
	   private String errorMessage="";
	   /**
	    * Printable copy of the parameters used only in log lines.
	    */
	   private String paramsText=""; 
	   
	   private boolean resultOk=false;
	   private HashMap<String,String> params=null ;
	   /**
	    * Server field errors keyed by the server's key, e.g. "email" or "mobile_phone"; these must
	    * match the keys given to registerErrorView to land on a row.
	    */
	   private HashMap<String,String> fieldErrors=new HashMap<String,String>();
	   
	   
	   public  RegisterSubmitTask(RegisterUserActivity theActivity,String theUrl, HashMap<String,String> theParams){
		   activity=theActivity;
		   url=theUrl;
		   params=theParams;
		   // passwords are masked, this text only goes to the log
		   HashMap<String,String> logParams=new HashMap<String,String>(theParams);
		   if (logParams.containsKey("reg[password]")) logParams.put("reg[password]", "***");
		   if (logParams.containsKey("reg[password2]")) logParams.put("reg[password2]", "***");
		   paramsText=logParams.toString();
	   }
	   
	   

	   
	   /**
	    * Returns false only when the text is not a JSON object or reading it throws. A "result" of
	    * "true" in any letter case sets resultOk; otherwise each string entry of "errors" is
	    * copied, so {"result":"false","errors":{"email":"busy"}} yields fieldErrors {email=busy}
	    * and returns true.
	    */
	   private boolean parseResult(String text){
		   resultOk=false;
		   fieldErrors.clear();
		   
		   try{
			   JSONObject json=new JSONObject(text);
			   
			   String resultString=JsonUtils.getString(json, "result", "").toLowerCase();
			   if (resultString.equals("true")==true){
				   resultOk=true;
			   }
			   else{
				   JSONObject errors=JsonUtils.getObject(json, "errors", null);
				   if (errors!=null){
					   
						
						for(Iterator<String> iter=errors.keys();iter.hasNext();){
							String key=iter.next();
							if (key==null) continue;
							String value=JsonUtils.getString(errors, key, null);
							if (value==null) continue;
							fieldErrors.put(key, value);
						}
						
				   }
			   }
			   
			   return true;
		   }
		   catch(Exception e){
			   Logger.logException(e);
		   }
		   
		   return false;
	   }
	   
	   
	   
	   
		@Override
		public boolean isActive() {
			return BaseActivity.isAlive(activity); 
		}
	   
	   
	   
	   
		/**
		 * Sends params as an urlencoded POST. Values are URL-encoded in UTF-8 but keys are
		 * appended unchanged, so "reg[sex]" goes out with literal brackets; pairs are joined with
		 * "&" in HashMap iteration order, e.g. "reg[sex]=M&reg[email_ispublic]=on" or the reverse.
		 */
		@Override
protected Void doInBackground(Void... param) {
			if (isActive()==false) return null;
			int responseCode=0;
			try{
				URL urlObj=new URL(url);
				HttpURLConnection conn=(HttpURLConnection) urlObj.openConnection();
				
				UserAgentHelper.applyUserAgent(conn);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				
				StringBuilder sb=new StringBuilder();
				int i=0;
				for(Map.Entry<String,String>entry:params.entrySet()){
					// The counter only marks the first pair so no leading "&" is written.
					if (i==0) i++;else sb.append("&");
				
					sb.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
				}
				
				// Content-Length is the byte count of the encoded body, computed before the body
				// is written.
				byte[] paramBytes=StringUtils.toUtf8Bytes(sb.toString());
				
				int postDataLength=paramBytes.length;
				conn.setRequestProperty("Content-Type" , "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
				conn.setUseCaches(false);
				DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
				wr.write(paramBytes);
				wr.flush();
				wr.close();
				
				
				// A status of 400 or above makes getInputStream throw, so such replies end in the
				// IOException branch rather than being parsed.
				responseCode=conn.getResponseCode();
				
				String responceBody="";
				
				responceBody=StringUtils.readStream(conn.getInputStream());
				
				// An empty body is treated as failure with its own message, before any JSON
				// parsing.
				if ((responceBody==null) || (responceBody.length()==0)) {
					errorMessage="Не удалось получить ответ";
					Logger.warn("RUA", String.format("error no response, code=%s, url=%s, params=%s",
							String.valueOf(responseCode),url,paramsText));
					Logger.closeConnection(conn);
					
					return null;
				}
				
				if (parseResult(responceBody)==false){
					errorMessage="Неправильный формат ответа";
					Logger.warn("RUA", String.format("error parsing response url=%s, params=%s, response=%s",
							url,paramsText,responceBody));
					Logger.closeConnection(conn);
					
					return null;
				}
				
				
				
			}
			
			
			catch(IOException e){
				// Transport errors produce the user-facing send error; the logged parameters have
				// passwords masked.
				Logger.logException(e);
				Logger.error("RUA", String.format("exception sending register params url=%s params=%s",
						url,paramsText), e);

				errorMessage="Ошибка отправки"+CurrentUser.detailText(" - не удалось сделать запрос на сервер");
				
			}
			
			
			return null;
		}
		
		
		/**
		 * Registration counts as done only when the result was true and no field errors were
		 * reported; a non-true result without errors goes to showServerErrors with an empty map,
		 * which only clears the error rows.
		 */
		@Override
protected void onPostExecute(Void param) {
			
			if (isActive()==false) return;
			
			activity.showProgress(false);	
				
			if (errorMessage.length()==0){
				if ((resultOk==true) && (fieldErrors.size()==0)){
					activity.finishWithLoginPassword();
				}
				else{
					activity.showServerErrors(fieldErrors);
				}
			}
			else{
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();	
			}
			
			 
		}

		/**
		 * Clears results from any earlier use and blocks the screen with the progress popup.
		 */
		@Override
protected void onPreExecute() {
			errorMessage="";
			fieldErrors.clear();
			resultOk=false;
			
			if (isActive()==true) activity.showProgress(true);
		}
		
		
		
		   
		}



    /**
     * Shows one of the two email steps and hides the other. When exists is true it fills the
     * notice, inserting " на площадке X" only for a non-empty siteOnline; CheckEmailTask has
     * already blanked "mobile" and "desktop".
     */
    private void showEmailExists(boolean exists, String siteOnline){
    	if (emailFirstStepLayout!=null) emailFirstStepLayout.setVisibility(exists ? View.GONE : View.VISIBLE);
    	if (emailSecondStepLayout!=null) emailSecondStepLayout.setVisibility(exists ? View.VISIBLE : View.GONE);
    	if (exists==false) return;
    	
    	Logger.info("RUA", "email exists");
    	String area="";
    	if ((siteOnline!=null) && (siteOnline.length()>0)){
    		area=String.format(" на площадке %s", siteOnline);
    	}
    	
    	if (emailSecondStepText!=null){
    		String text="Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.";
    		emailSecondStepText.setText(String.format(text,area));
    	}
    	
    }
    
    

    /**
     * Switches from the email step to the form. With clearEmail false the checked address is
     * copied, normalized, into the form's email field; the shown caller passes false.
     */
    private void showRegistrationForm(boolean clearEmail){
    	if (emailValue!=null){
    		emailValue.setText(clearEmail ? "" : StringUtils.normalize(emailEditText.getText().toString()));
    	}
    	
    	emailScrollView.setVisibility(View.GONE);
    	formScrollView.setVisibility(View.VISIBLE);
    }
    
     
   /**
    * Sums getTop of the child and each ancestor until the parent chain reaches parent or ends.
    * Example: a row at top 40 inside a section at top 300 inside content at top 0 gives
    * 40+300+0=340, the scroll position that puts the row at the top.
    */
   private int getOffsetTop(ViewGroup parent,ViewParent childObj,View child,int offset){
	   
	   ViewGroup group=(ViewGroup) childObj;
	   
	   int top=offset+child.getTop();
	   if ((group==null) || (group.equals(parent)==true)){
		   return top;
	   }
	   return getOffsetTop(parent, group.getParent(), group, top);
   
   }


/**
 * Sign-in path for a known email: saves the account with the first-step email and an empty
 * password, then returns RESULT_OK.
 */
private void finishWithEmail(){
	BaseActivity.logEvent("RUA.storeEmailAndExit");
	BaseActivity.saveAccount(true,
			StringUtils.normalize(getEditText(emailEditText)),"", 0, "", "");
	
	Logger.info("RUA","email_store registration completed!");
	setResult(RESULT_OK,new Intent());
	finish();
}
   
/**
 * Completes registration: saves the form's email and password as the account and returns RESULT_OK
 * to the caller.
 */
private void finishWithLoginPassword(){
	BaseActivity.logEvent("RUA.storeLoginPasswordAndExit");
	BaseActivity.saveAccount(true, 
			StringUtils.normalize(getEditText(emailValue)),
			StringUtils.normalize(getEditText(passwordValue)), 0, "", "");
	Logger.info("RUA","login/pwd_store registration completed!");
	setResult(RESULT_OK,new Intent());
	finish();
}
   
   
    
    /**
     * Title and up arrow for the bar; the up arrow is handled in onOptionsItemSelected, and
     * elevation 0 removes the bar's shadow.
     */
    public void setupActionBar(){
    	androidx.appcompat.app.ActionBar actionBar= getSupportActionBar();
    	if (actionBar==null) return;
    	actionBar.setElevation(0.0f);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setDisplayShowCustomEnabled(false);
    	actionBar.setDisplayShowHomeEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setTitle("Регистрация");
    }
	    
    /**
     * MD5 of the UTF-8 bytes of text, always 16 bytes; used only by buildSubmitUrl.
     */
    private byte[] md5Bytes(String text) throws NoSuchAlgorithmException {
    	   MessageDigest digest=java.security.MessageDigest.getInstance("MD5");
           digest.update(StringUtils.toUtf8Bytes(text));
           return digest.digest();
    }

    // appends "&token=...&time=..." signed with the given key
    public static String getTokenForApp(String email, String secKey){
    	StringBuilder builder=new StringBuilder();
    	try{
    		// The time comes from CurrentUser.getServerTime and is sent alongside the token as the
    		// time parameter.
    		int time=CurrentUser.getServerTime();
    		// The hash input is "app", key, email, key and time concatenated with no separators,
    		// so for time 1000 the text ends with the key followed by "1000"; the hex digest is
    		// lowercased. On either caught exception nothing is appended and an empty string is
    		// returned; other exceptions reach buildEmailCheckUrl's catch.
    		String token=StringUtils.Hex.toHex(HashUtils.digest(String.format("%s%s%s%s%d", "app", secKey, email, secKey, Integer.valueOf(time))));
    		builder.append("&token=");
    		builder.append(token.toLowerCase());
    		builder.append("&time=");
    		builder.append(String.valueOf(time));
    	}
    	catch(NoSuchAlgorithmException | UnsupportedEncodingException e){
    		Logger.error("WAUA", "getTokenForApp()", e);
    	}
    	return builder.toString();
    }
    
    public static String buildEmailCheckUrl(String email, String secKey){
    	try{
    		String url=app.ui.UrlUtils.getEmailCheckUrl()+URLEncoder.encode(email, "utf8");
    		return url+getTokenForApp(email, secKey);
    	}
    	catch(Exception e){
    		Logger.logException(e);
    		Logger.error("RUA", "getUrlForEmailCheck error ", e);
    		return null;
    	}
    }
    
    
    /**
     * Gives every left column the same pixel width: a third of the window minus 5dp on each side.
     * For a 1080px window at 3x density that is 360-30=330px. The new params replace any margins
     * or weight set in the layout.
     */
    public void updateLayoutWidths(){
    	int windowWidth=ScreenUtils.getActivityWindowSize(this).x;
    	
    	int margin=ViewUtils.dpToPx(5, this);
    	int width=windowWidth/3-2*margin;
    	int count=leftLayouts.size();
    	for (int i=0;i<count;i++){ 
    		LinearLayout lay=leftLayouts.get(i);
    		LinearLayout.LayoutParams layParams=new LinearLayout.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT);
    		lay.setLayoutParams(layParams);
    		
    	}
    }
    
    
    /**
     * Hides the keyboard for whichever view currently has focus; nothing happens when no view has
     * focus.
     */
    public void hideKeyboard(){
    	hideSoftKeyboard(null);
    }
    

	/**
	 * Blocks submission only while the checkbox exists, is VISIBLE and is unchecked; a missing or
	 * hidden box never blocks.
	 */
	public boolean isConfidenceNotAccepted(){
   	 if (confidenceCheckBox==null) return false;
   	 if (confidenceCheckBox.getVisibility()!=View.VISIBLE) return false;
   	 return (confidenceCheckBox.isChecked()==false);
    }
    

/**
 * Fills the register URL template. An empty template is returned as is, which the submit click
 * treats as nothing to send. Otherwise __TIME__ becomes Unix seconds, __KEY__ the lowercase hex
 * MD5 of a fixed key string followed by those seconds, and __AREA__ the value of
 * AccountUtils.getArea(). An exception inside the try returns the template with any remaining
 * placeholders left in.
 */
public String buildSubmitUrl(){
	
	String url=app.ui.UrlUtils.getRegisterUrlTemplate();
	if (url.length()<=0) return url;
	
	long timeValue=System.currentTimeMillis()/1000;
	
	try{
		byte[] md5hash=md5Bytes("YOUR_SECRET_KEY4YOUR_SECRET_KEY"+String.valueOf(timeValue));
		String keyString=StringUtils.Hex.toHex(md5hash);
		
		String key=keyString.toLowerCase();
		
		url=url.replace("__TIME__", String.valueOf(timeValue));
		url=url.replace("__KEY__", String.valueOf(key));
		url=url.replace("__AREA__", AccountUtils.getArea());
		
	}
	catch(Exception e){
		
	}
	
	
	return url;
}

    
	/**
	 * Appends one country; the second argument is stored as the country id. A repeated description
	 * overwrites the earlier id and phone code in the maps while the list keeps both rows.
	 */
	public void addCountry(String description,int cityId,String phoneCode){
		countryNames.add(description);
		countryIds.put(description, Integer.valueOf(cityId));
		countryCodes.put(description, phoneCode);
	}
	
	
	/**
	 * Rebuilds the country data from the embedded option markup and returns the index of the
	 * option with a selected attribute, or 0 if none. The first option is the placeholder with an
	 * empty value and empty phone code; "Россия" follows at index 1 with id 2 and code "+7" and
	 * carries the selected attribute, so 1 is returned.
	 */
	public int loadCountries(){
		countryIds.clear();
		countryNames.clear();
		countryCodes.clear();
		
		OptionsParser parser=new OptionsParser("    \t\t\t<option value=\"\">Выберите страну</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>");
		
		int defIndex=0;
		int index=0;
		while(parser.hasNext()){
			String phoneCode=parser.attr("data-code","");
			String value=parser.attr("value","");
			// Presence of the attribute marks the default; its value is ignored, so selected=""
			// still counts.
			boolean selected=(parser.attr("selected",null)!=null);
			String description=parser.text();
			if (selected) defIndex=index;
			// Non-numeric or missing values fall back to -1, which getSelectedId returns as "no
			// id" and collectField then leaves out.
			addCountry(description, StringUtils.parseInt(value, -1), phoneCode);
			index++;
		}
		return defIndex;
	}
	
	
	
	
/**
 * Registers where a server error key is shown. Empty keys and null views are ignored; text views
 * get red centred styling. Registering the same key twice adds it twice to errorTags, and indexOf
 * still reports the first position.
 */
public void registerErrorView(String tag,View view){
		if ((tag==null) || (tag.length()<=0) || (view==null)) return;
		if (view instanceof TextView) {
			TextView text=(TextView)view;
			styleTextView(text);
			text.setGravity(Gravity.CENTER);
			text.setTextColor(Color.parseColor("#ff0000"));
		}
		
		errorTags.add(tag);
		errorViews.put(tag, view);
	}	
	
/**
 * Scrolls to the row holding the error view at position in errorTags. Returns false for an
 * out-of-range position, such as the -1 showServerErrors passes when no key matched, or when the
 * view's parent is not a LinearLayout; showServerErrors then falls back to a toast.
 */
public boolean scrollToErrorField(int position){
	if (formScrollView==null) return false;
	if ((position<0) || (position>=errorTags.size())) return false;
	String tag=errorTags.get(position);
	View view=errorViews.get(tag);
	if (view==null) return false;
	ViewParent layoutView=view.getParent();
	if (!(layoutView instanceof LinearLayout)) return false;
	scrollToView((ViewGroup) layoutView, null);
	return true;
} 
	
/**
 * The scroll is posted so it runs after the layout pass that follows making error rows visible;
 * computing the offset immediately would use positions from before those rows appeared. A
 * non-empty message is also toasted.
 */
public void scrollToView(View v,String message){
	if ((formScrollView==null) || (v==null)) return;
	
	
	
	formScrollView.post(
			new Runnable(){
				@Override
public void run() {
					if ((formScrollView==null) || (v==null)) return;
					final int offset=getOffsetTop(formScrollView, v.getParent(), v, 0);
					formScrollView.scrollTo(0, offset);
					if ((message!=null) && (message.length()>0)){
						Toast.makeText(RegisterUserActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			);
}	

/**
 * Hides region, province and city and empties the phone codes first, so the placeholder or any
 * early return leaves lower levels hidden. For a country with a positive id the phone code is
 * copied without "+" ("+380" becomes "380") into both phone country fields, and its regions are
 * requested for populateRegions.
 */
public void onCountrySelected(final int position) {
	try{
		hideRegionProvinceCity();
		
		final String country=countryNames.get(position);
		if ((country==null) || (country.length()<=0)) return;
		
		Integer id=countryIds.get(country);
	    String code=countryCodes.get(country);
	    
	    if (code!=null) code=code.replace("+", "");
	    
	    
	    
	    // Placeholder and unknown names stop here, before the phone code is set, so the code
	    // fields stay empty.
	    if ((id==null) || (id.intValue()<=0)) return;
	    setPhoneCountryCode(code);
	    String url=app.ui.UrlUtils.getRegionsUrlTemplate().replace("__COUNTRY_ID__", String.valueOf(id.intValue()));
	    GeoItemsTask task=new GeoItemsTask(url,
	    		new OnItemsLoadedListener(){
					@Override
					public void onItemsLoaded(ArrayList<String> names,
							HashMap<String, Integer> ids, int defaultIndex) {
						populateRegions(names, ids, defaultIndex);
					}
	    			
	    		}
	    		
	    		); 
	    		task.execute();
		
	}
	catch(Exception e){}
}




/**
 * Rounded button background recoloured green through a mutated copy, so the drawable from the
 * resource keeps its colour; scale and 20dp side padding are applied. The cast requires the
 * resource to be a GradientDrawable.
 */
private void styleButton(Button button){
	button.setAllCaps(false);
	button.setTextColor(Color.parseColor("#FFFFFF"));
    
    Drawable backDrawable=ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
    if (backDrawable!=null){
        BackgroundUtils.setBackground(button,backDrawable);
        ViewUtils.applyScale(button,density);
        backDrawable=button.getBackground().getConstantState().newDrawable().mutate();
        ((android.graphics.drawable.GradientDrawable)backDrawable).setColor(Color.parseColor("#00B955"));
        BackgroundUtils.setBackground(button,backDrawable);
    }
    int margin=ViewUtils.dpToPx(20.0f,this);
    button.setPadding(margin,0,margin,0);
	
}


/**
 * Hides province and city, then requests the next level for the chosen region. The country id is
 * read at this moment, so the branch follows the country currently selected; the result goes to
 * populateProvinces for country id 2 and to populateCities otherwise.
 */
public void onRegionSelected(int position) {
	try{
		hideProvinceAndCity();
		
		
		String region=regionNames.get(position);
		if ((region==null) || (region.length()<=0)) return;
		
		
		int countriId=getCountryId();
		
		Integer id=regionIds.get(region);
	    if ((id==null) || (id.intValue()<=0)) return;
	    
	    
	    // Russia (id 2) has provinces between regions and cities
	    boolean isRussia=(countriId==2) ? true : false;
	    // The subregion URL template itself differs by the flag; only __REGION_ID__ is substituted
	    // here.
	    String url=app.ui.UrlUtils.getSubregionsUrlTemplate(isRussia).replace("__REGION_ID__", String.valueOf(id.intValue()));
	    final boolean russia=isRussia;
	    
	    
	    
	    
	    GeoItemsTask task=new GeoItemsTask(url,
	    		new OnItemsLoadedListener(){
					@Override
					public void onItemsLoaded(ArrayList<String> names,
							HashMap<String, Integer> ids, int defaultIndex) {
						if (russia==true){
							populateProvinces(names, ids, defaultIndex);
						}
						else{
							populateCities(names, ids, defaultIndex);
						}
					}
	    			
	    		}
	    		
	    		); 
	    		task.execute();
	    		 
		
	}
	catch(Exception e){}
	
}




/**
 * Loads cities for a province. It runs only when the region row still yields a positive id and the
 * country is 2; the URL gets both the region id and the province id.
 */
public void onProvinceSelected(int position) {
	try{
		 
		hideCityLayout();
	    int regionId=getRegionId();
	    
	    if (regionId<=0) return;
	    
	    int countryId=getCountryId();
	    // Provinces are only loaded in the id 2 branch of onRegionSelected, so other countries
	    // stop here.
	    if (countryId!=2) return;
	    
	    String province=provinceNames.get(position);
	    if ((province==null) || (province.length()<=0)) return;
	    
	    Integer id=provinceIds.get(province);
	    if ((id==null) || (id.intValue()<=0)) return;
	    
	    String url=app.ui.UrlUtils.getCitiesUrlTemplate().replace("__REGION_ID__",
	    		String.valueOf(regionId)).replace("__REGION_PART_ID__", String.valueOf(id));
	    
	    GeoItemsTask task=new GeoItemsTask(url,
	    		new OnItemsLoadedListener(){
					@Override
					public void onItemsLoaded(ArrayList<String> names,
							HashMap<String, Integer> ids, int defaultIndex) {
						populateCities(names, ids, defaultIndex);
					}
	    			
	    		}
	    		
	    		); 
	    		task.execute();
		
	}
	catch(Exception e){}
}




/**
 * Applies theme, density scale and the shared input background; padding becomes 5dp on the left
 * and 0 elsewhere, replacing any padding from the background or layout.
 */
public void styleEditText(EditText edit){
	if (edit==null) return;	
	ViewUtils.applyTheme(edit,this);
	ViewUtils.applyScale(edit,density);
	edit.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
	int left=ViewUtils.dpToPx(5.0F,this); 
	edit.setPadding(left,0,0,0);
}


/**
 * Theme and full density scale only; unlike styleEditText, the background is left alone.
 */
public void styleCheckBox(CheckBox checkBox){
	if (checkBox==null) return;	
	ViewUtils.applyTheme(checkBox,this);
	ViewUtils.applyScale(checkBox,density);
}


  /**
   * Parses "day.month.year" into dateComponents as [day, month, expanded year], clearing the list
   * first. All three parts must be non-empty with nothing after the year. Day is checked only
   * against 1..31 and month against 1..12; the year must be non-negative, and a one-digit year
   * must be written with a leading zero. "05.03.07" passes with year 7 passed to expandYear,
   * "5.3.7" fails, "1.2.1985" gives [1, 2, 1985].
   */
  public boolean parseBirthday(String text,ArrayList<Integer>dateComponents){
  	if ((text==null) || (text.trim().length()==0) || (dateComponents==null)) return false;
  	dateComponents.clear();
  	
  	StringUtils.LineReader reader=new StringUtils.LineReader(text);
  	String dayString=reader.nextToken(".");
  	String monthString=reader.nextToken(".");
  	String yearString=reader.nextToken(".");
  	
  	if ((dayString.length()==0) || (monthString.length()==0)  || (yearString.length()==0) || (reader.atEnd()==false))
  		return false;
  	
  	int day=StringUtils.parseInt(dayString, -1);
	if ((day<=0) || (day>31)) return false;
	
	int month=StringUtils.parseInt(monthString, -1);
	if ((month<=0) || (month>12)) return false;
	
  	int year=StringUtils.parseInt(yearString, -1);
  	if (year<0) return false;
  	
  	if (year<10){
  		if (yearString.startsWith("0")==false) return false;
  	}
  	
  	dateComponents.add(day);
  	dateComponents.add(month);
  	year=expandYear(year);
  	dateComponents.add(year);
  	return true;
	
  }
  
  
  
  // two-digit years go to the current century, or the previous one if still in the future
  public int expandYear(int year){
	  // Years of three or more digits, e.g. 985 or 1985, are kept as typed.
	  if (year>=100) return year;
	  int currentYear=Calendar.getInstance().get(Calendar.YEAR);
	  if (currentYear<100) return year;
	  int century=currentYear/100;
	  int lastTwoDigits=currentYear%100;
	  // Worked case for a current year C*100+24: input 20 gives C*100+20, while 30 lies ahead of
	  // the current year and becomes C*100+30-100.
	  if (year<=lastTwoDigits) return century*100+year;
	  return century*100+year-100;
  }
  
  
  
  /**
   * Returns the raw text or null; callers normalize it themselves.
   */
  public String getEditText(EditText edit){
  	if (edit==null) return null;
  	Editable editable=edit.getText();
  	if (editable==null) return null;
  	
  	return editable.toString();
  }
  
  
  
	/**
	 * Adds the value of one tagged view to params under tag. The birthday marker expands into
	 * three keys, or none if parseBirthday rejects the text. A checked box sends "on", an
	 * unchecked one nothing; text inputs send normalized text, possibly empty. Spinners are
	 * matched by tag substring: location spinners send their id ("" for id 0, nothing for -1) and
	 * the gender spinner sends "M", "F" or "". Other view types are skipped.
	 */
	public void collectField(View view,String tag,HashMap<String,String>params){
		if ((view==null) || (tag==null)  || (params==null)) return;
		
		if (tag.equals("BIRTHDAY_VALUE") && (view instanceof EditText)){
			String birthdayText=getEditText((EditText)view);
			ArrayList<Integer>dateComponents=new ArrayList<Integer>();
			if (parseBirthday(birthdayText, dateComponents)==false) return;
			params.put("reg[birth_day]", String.valueOf(dateComponents.get(0)));
			params.put("reg[birth_month]", String.valueOf(dateComponents.get(1)));
			String text=String.valueOf(dateComponents.get(2));
			params.put("reg[birth_year]", text);
			return;
		}
		
		String text=null;
		if (view instanceof CheckBox){
			if (((CheckBox)view).isChecked()==false) return;
			text="on";
		}
		else if (view instanceof EditText){
			text=StringUtils.normalize(StringUtils.orDefault(getEditText((EditText) view), ""));
		}
		else if (view instanceof Spinner){
			int id=-1;
			// "[region]" does not match "reg[region_part]" because the closing bracket must follow
			// "region" directly, so the region and province checks cannot shadow each other.
			if (tag.contains("[country]")==true) id=getCountryId();
			else if (tag.contains("[region]")==true) id=getRegionId();
			else if (tag.contains("[region_part]")==true) id=getProvinceId();
			else if (tag.contains("[sity]")==true) id=getCityId();
			
			else if (tag.contains("[sex]")==true){
				String textVal=getSelectedText((Spinner) view);
				if (textVal!=null){
					if (textVal.equals("Мужской")==true) textVal="M";
					else if (textVal.equals("Женский")==true) textVal="F";
					else textVal="";
				}
				text=textVal;
			}
			
			// Id 0 comes from a placeholder option with an empty value in GeoItemsTask and is sent
			// as an empty value; -1 (hidden row or unknown name) leaves text null and the key is
			// omitted.
			if (id>=0){
				text=(id==0) ? "" : String.valueOf(id);
			}
			
			if (text==null) return;
			text=StringUtils.normalize(text);
		}
		else return;
		
		
		params.put(tag, text);
	}
	
	/**
	 * The selected item's text, or null with no spinner or no selection.
	 */
	public String getSelectedText(Spinner spinner){
		if (spinner==null) return null;
		Object obj=spinner.getSelectedItem();
		if (obj==null) return null;
		return obj.toString();
	}
	
	/**
	 * Replaces city data in place. Empty or null input hides the row and clears the data; a null
	 * adapter only clears. Otherwise the adapter is notified, the row shown, and a non-negative
	 * defaultIndex selected.
	 */
	public void populateCities(ArrayList<String>names,HashMap<String,Integer>ids,int defaultIndex){
 		if ((names==null) || (names.size()==0) || (ids==null) || (ids.size()==0)){
 			hideCityLayout();
 			cityNames.clear();
 			cityIds.clear();
 			return;
 		}

 		if (cityAdapter==null){
 			cityNames.clear();
 			cityIds.clear();
 			return;
 		}
 		
 		cityNames.clear();
 		cityNames.addAll(names);
 		cityIds.clear();
 		cityIds.putAll(ids);
 		
 		cityAdapter.notifyDataSetChanged();
 		if (cityLayout!=null) cityLayout.setVisibility(View.VISIBLE);
		
		if (defaultIndex>=0){
			if (citySpinner!=null) citySpinner.setSelection(defaultIndex);
		}
 	}
	
	
	/**
	 * Same as populateCities for provinces, except empty input hides the city row too. A Spinner
	 * does not call its listener when setSelection keeps the current position, so when the old
	 * position equals defaultIndex onProvinceSelected is called directly to load cities anyway.
	 */
	public void populateProvinces(ArrayList<String>names,HashMap<String,Integer>ids,int defaultIndex){
 		if ((names==null) || (names.size()==0) || (ids==null) || (ids.size()==0)){
 			hideProvinceAndCity();
 			provinceNames.clear();
 			provinceIds.clear();
 			return;
 		}
 		
 		if (provinceAdapter==null){
 			provinceNames.clear();
 			provinceIds.clear();
 			return;
 		}
 		
 		provinceNames.clear();
 		provinceNames.addAll(names);
 	
 		provinceIds.clear();
 		provinceIds.putAll(ids);
 		provinceAdapter.notifyDataSetChanged();
		if (provinceLayout!=null) provinceLayout.setVisibility(View.VISIBLE);
		
		if (defaultIndex>=0){
			if (provinceSpinner!=null){
				int oldPos=provinceSpinner.getSelectedItemPosition();
				provinceSpinner.setSelection(defaultIndex);
				if (oldPos==defaultIndex){
					onProvinceSelected(defaultIndex);
				}
				
			}
		}
 	}

	
	
	
	
	/**
	 * Region counterpart of populateProvinces: empty input hides all lower levels, and
	 * onRegionSelected is run by hand when the default position equals the old one, since no
	 * selection event would fire. If the previous country's regions had position 0 selected and
	 * the new default is also 0, only this direct call loads the provinces or cities.
	 */
	public void populateRegions(ArrayList<String>names,HashMap<String,Integer>ids,int defaultIndex){
 		if ((names==null) || (names.size()==0) || (ids==null) || (ids.size()==0)){
 			hideRegionProvinceCity();
 			regionNames.clear();
 			regionIds.clear();
 			return;
 		}
 		
 		if (regionAdapter==null){
 			regionNames.clear();
 			regionIds.clear();
 			return;
 		}
 		
 		regionNames.clear();
 		regionNames.addAll(names);
 		regionIds.clear();
 		regionIds.putAll(ids);
 		
 		regionAdapter.notifyDataSetChanged();
 		if (regionLayout!=null) regionLayout.setVisibility(View.VISIBLE);
		
		if (defaultIndex>=0){
			if (regionSpinner!=null){
				
				int oldSelected=regionSpinner.getSelectedItemPosition();
				regionSpinner.setSelection(defaultIndex);
				if (oldSelected==defaultIndex){
					onRegionSelected(defaultIndex);
				}
			}
		}
 	}
    
	
	/**
	 * Also clears both phone country codes, so switching to the placeholder country empties them.
	 */
	public void hideRegionProvinceCity(){
		if (regionLayout!=null) regionLayout.setVisibility(View.GONE);
    	if (provinceLayout!=null) provinceLayout.setVisibility(View.GONE);
    	if (cityLayout!=null) cityLayout.setVisibility(View.GONE);
    	setPhoneCountryCode("");
	}
	
	public void hideProvinceAndCity(){
    	if (provinceLayout!=null) provinceLayout.setVisibility(View.GONE);
    	if (cityLayout!=null) cityLayout.setVisibility(View.GONE);
	}

	
	public void hideCityLayout(){
		if (cityLayout!=null) cityLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Writes the same code into the mobile and work country code fields; null becomes "".
	 */
	public void setPhoneCountryCode(String code){
		String codeNormalized=StringUtils.orDefault(code, "");
		if (phoneCountryCodeValue!=null) phoneCountryCodeValue.setText(codeNormalized);
		if (jobPhoneCountryCodeValue!=null) jobPhoneCountryCodeValue.setText(codeNormalized);
	}
	
	
	/**
	 * Uses v if given, else the focused view; with neither there is nothing to hide.
	 */
	public void hideSoftKeyboard(View v){
		View foundView=v;
		if (foundView==null) foundView=getCurrentFocus();
		if (foundView!=null) BaseActivity.hideKeyboard(this, foundView);
	}

	/**
	 * Callback from GeoItemsTask with names in option order, an id per name, and the index to
	 * select or -1.
	 */
	public static interface OnItemsLoadedListener{
   		public void onItemsLoaded(ArrayList<String> names,
				HashMap<String, Integer> ids, int defaultIndex);
   	}

	/**
	 * Downloads an HTML fragment for one location level and parses the options of its select
	 * element into itemNames, itemIds and defaultIndex. It is a non-static inner class, so it
	 * belongs to the activity instance that created it.
	 */
	public class GeoItemsTask extends BaseTask{
		
   	private String url=null;
   	private OnItemsLoadedListener listener=null;
   	/**
   	 * True from onPreExecute until the select element is found; any earlier failure (non-200 code,
   	 * empty body, no select, exception) leaves it true and onPostExecute does not call the
   	 * listener, so the lower rows hidden by the caller stay hidden.
   	 */
   	private boolean skipped=false;
   	
   	private ArrayList<String> itemNames=new ArrayList<String>();
   	private HashMap<String,Integer> itemIds=new HashMap<String,Integer>();
   	
   	/**
   	 * -1 means no default; set by the first empty-value option and overridden by any option marked
   	 * selected.
   	 */
   	private int defaultIndex=-1;
   	
   	public GeoItemsTask(String theUrl,OnItemsLoadedListener theListener){
   		url=theUrl;
   		listener=theListener;
   	}
   	
	
	@Override
protected Void doInBackground(Void... arg0) {
		try{
			URL urlObj=new URL(url);			
			
			HttpURLConnection conn=(HttpURLConnection) urlObj.openConnection();
			
			
			UserAgentHelper.applyUserAgent(conn);
			// Redirects are not followed, so a redirect status is not 200 and is handled as a
			// failure.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("charset", "utf-8");
			conn.setUseCaches(false);
			
			int code=conn.getResponseCode();
			if (code!=HttpURLConnection.HTTP_OK) {
				String errorMessage="Неправильный код ответа = "+String.valueOf(code);
				Logger.warn("RUA",String.format("getGeographicItemsTask responseCode error=%s url=%s",errorMessage,url));
				Logger.closeConnection(conn);
				return null;
			}
		
			
			InputStream stream=conn.getInputStream();
			String serverUrl=StringUtils.readStream(stream);
			// An empty body is logged and ends the task with skipped still true.
			if (serverUrl.length()==0) {
				Logger.warn("RUA",String.format("empty server response url=%s",url));
				return null;
			}
			
			// Only the extracted select element's content is parsed; a reply without one ends the
			// task with skipped still true.
			String selectString=OptionsParser.extractElement(serverUrl, "select", "");
			if (selectString.length()==0) return null;
			
			skipped=false;
			
			OptionsParser parser=new OptionsParser(selectString);
			
			int index=0;
			while(parser.hasNext()){
				String value=parser.attr("value",null);
				boolean selected=(parser.attr("selected",null)==null) ? false : true;
				String constantName=parser.text();
				// Options without a value attribute are skipped without advancing index.
				if (value==null) continue;
				
				// An empty value is stored as id 0, and the first such option becomes the default
				// unless a selected one follows. For a placeholder with value "" and an option X
				// with value "5", the result is names [placeholder, X], ids {placeholder=0, X=5}
				// and defaultIndex 0.
				if (value.length()==0){
					value="0";
					if (defaultIndex<0) defaultIndex=index;
				}
				
				Integer intValue=null;
				// Values that are not integers are left out of the name list and id map.
				try{
					intValue=Integer.parseInt(value);
					}
					catch(Exception e){}
					
				if (intValue!=null){
					itemNames.add(constantName);
					itemIds.put(constantName, intValue);
										
					if (selected) defaultIndex=index;
				}
				index++;
			}
			
		}
		
		catch(Exception e){
		
			String errorMessage="ошибка получения данных";
			Logger.logException(e);
			Logger.error("RUA",String.format("getGeographicItemsTask exception error=%s url=%s",errorMessage,url),e);
			
		}
		
		return null;
	}
	
   
	
	/**
	 * Skipped runs deliver nothing; otherwise the listener gets the lists, possibly empty, and the
	 * populate method decides whether to hide the row.
	 */
	@Override
protected void onPostExecute(Void arg){
   		if (skipped) return;
   		if (listener!=null) listener.onItemsLoaded(itemNames, itemIds, defaultIndex);
   	}


	/**
	 * Clears lists from any previous run before doInBackground fills them again.
	 */
	@Override
	protected void onPreExecute() {
		skipped=true;
		itemNames.clear();
		itemIds.clear();
		defaultIndex=-1;
	}
	   		
		
	}
	
	
	/**
	 * Full-size text: styleCaption with small false.
	 */
	public void styleTextView(TextView view){
		styleCaption(view,false);
	}
	
	
	
	
    
    
	/**
	 * Applies the theme and the density scale, reduced to 70% for small captions; e.g. density 1.2
	 * becomes 0.84.
	 */
	public void styleCaption(TextView view,boolean small){
		if (view==null) return;	
		ViewUtils.applyTheme(view,this);
		float localDensity=density;
		if (small==true) localDensity*=0.7f;
		ViewUtils.applyScale(view,localDensity);
	}
	
	/**
	 * Sizes an input to fit maxCharacters digits at its own text size and gives its caption the
	 * same width. Example: four 9s measuring 80px with a 15px margin give the input 80px plus a
	 * 15px right margin and the caption 95px; hideMagrin true leaves both at 80px. Negative
	 * maxCharacters or null views change nothing.
	 */
	public void sizeInputWidth(EditText edit,TextView caption,int maxCharacters,boolean hideMagrin){
		if ((edit==null) || (caption==null) || (maxCharacters<0)) return;
		Paint paint=new TextPaint();
		paint.setTextSize(edit.getTextSize());
		StringBuilder builder=new StringBuilder();
		for(int i=0;i<maxCharacters;i++){
			builder.append("9");
		}
		
		
		float width=paint.measureText(builder.toString(), 0, builder.length());
		LinearLayout.LayoutParams editParams=new LinearLayout.LayoutParams((int)width,ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin=ViewUtils.dpToPx(5.0f, this);
		if (hideMagrin==false){
			editParams.rightMargin=margin;
			width+=margin;
		}
		
		edit.setLayoutParams(editParams);
		
		LinearLayout.LayoutParams captionParams=new LinearLayout.LayoutParams((int)width,ViewGroup.LayoutParams.WRAP_CONTENT);
		caption.setLayoutParams(captionParams);
	}
	
	/**
	 * Appends newText to the view's current text with a CRLF separator and shows the parent row;
	 * null or empty text clears the view and hides the row. Appending lets several keys that share
	 * one view, such as mobile_phone_country and mobile_phone, show all their messages.
	 */
	public void setErrorText(View view,String newText){
		if (view==null) return;
		
		if (!(view instanceof TextView)) return;
		TextView text=(TextView) view;
		
		ViewParent parent=view.getParent();
		
		boolean visible=false;
		
		if ((newText==null) || (newText.length()==0)){
			text.setText("");
			visible=false;
		}
		else{
			visible=true;
			String oldText=text.getText().toString();
			String fullText=(oldText.length()<=0) ? (newText) : (oldText+"\r\n"+newText);
			text.setText(fullText);
		}
		
		if (parent instanceof LinearLayout){
			((LinearLayout)parent).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}	
   
	
	
	/**
	 * Depth-first pre-order walk adding every view with a non-null tag, groups included, so list
	 * order follows the layout tree.
	 */
	public void collectTaggedViews(View view,ArrayList<View> list){
		if ((view==null) || (list==null)) return;
		if (view.getTag()!=null){
			list.add(view);
		}
		
		if (view instanceof ViewGroup){
			ViewGroup parent=(ViewGroup) view;
			for(int i=0;i<parent.getChildCount();i++){
				collectTaggedViews(parent.getChildAt(i), list);
			}
		}
		
		
		
	}
	
	/**
	 * Builds POST parameters from views under formScrollView only, so the email-step input is
	 * never sent. Views are visited in tree order, and a later view with the same tag overwrites
	 * an earlier value.
	 */
	public HashMap<String,String> collectFormParams(){
		HashMap<String,String> params=new HashMap<String,String>();
		
		ArrayList<View>list=new ArrayList<View>();
		
		if (formScrollView!=null) collectTaggedViews(formScrollView, list);
		
		
		
		
		
		for(int i=0;i<list.size();i++){
			View v=list.get(i);			
			String tag=v.getTag().toString();
			collectField(v, tag, params);
		}
	   
		return params;
	}
		
		
		/**
		 * Clears old errors, then shows each message on its registered view; unknown keys are
		 * logged and gathered into one text. It scrolls to the matched key registered earliest,
		 * and the gathered text is toasted only if that scroll fails, e.g. when no key matched,
		 * prefixed "Ошибка" for one message and "Ошибки" for more. With errors for email and an
		 * unregistered key, the email row is shown and scrolled to, and the other message is only
		 * logged.
		 */
		public void showServerErrors(HashMap<String,String>errors){
		clearErrors();
		if ((errors==null) || (errors.size()==0)) return;
		
		int scrollIndex=-1;
		
		StringBuilder sb=new StringBuilder();
		int messageCount=0;
		
		for(Map.Entry<String, String> entry:errors.entrySet()){
			if (entry==null) continue;
			String tag=entry.getKey();
			String message=entry.getValue();
			
			if ((tag==null) || (message==null)) continue;
			
			int index=errorTags.indexOf(tag);
			if (index<0){
				Logger.info("RUA",String.format("!!!not found view for tag=\"%s\" caption=\"%s\"",tag,message));
				if (message.length()>0){
					if (sb.length()>0) sb.append("\r\n");
					sb.append(message);
					messageCount++;
				}
				continue;
			}
			
			if ((scrollIndex<0) || (index<scrollIndex)) scrollIndex=index;
			
			View view=errorViews.get(tag);
			setErrorText(view, message);
		}
		
		boolean success=scrollToErrorField(scrollIndex);
			
		
		if ((success==false) && (sb.length()>0) && (messageCount>0)){
			String msg=String.format("%s регистрации - %s",
					(messageCount==1) ? "Ошибка" : "Ошибки", sb.toString());
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
		
		
		
	
	/**
	 * Empties each error view and hides its parent row when that parent is a LinearLayout; nothing
	 * is done before any view is registered.
	 */
	public void clearErrors(){
		if (errorViews.size()==0) return;
		for(View view:errorViews.values()){
			if (view==null) continue;
			if (view instanceof TextView){
				((TextView)view).setText("");
			}
			
			ViewParent parent=view.getParent();
			if (parent==null) continue;
			if (!(parent instanceof LinearLayout)) continue;
			((LinearLayout)parent).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Dismisses any current popup and clears the field first, so showProgress(false) is a plain
	 * dismiss. Nothing new is shown while finishing. Otherwise it builds a full-window popup with
	 * a translucent white background, a preloader image and a "sending" badge, and calls
	 * BaseActivity.lockScreen.
	 */
	public void showProgress(boolean show){
    	BaseActivity.dismissPopup(progressPopup);
		progressPopup=null;
		
		if (isFinishing()==true) return;
		
    	if (show==false) return;
    
    	progressPopup=new PopupWindow(this);
    	BaseActivity.lockScreen(this);
    	
    	LinearLayout layout=new LinearLayout(this);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setGravity(Gravity.CENTER);
    	layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.FILL_PARENT,LinearLayoutCompat.LayoutParams.FILL_PARENT));
    	
    	
    	
    	Drawable drawable;
    	Drawable mutableDrawable;
    	
    	ImageView image=new ImageView(this);
    	
    	// The image size is 1.5 times ResourceUtils.getScreenSize in each dimension.
    	int width=(int) (ResourceUtils.getScreenSize().width*1.5f);
    	int height=(int) (ResourceUtils.getScreenSize().height*1.5f);
    	
    	LinearLayout.LayoutParams imageLayParams=new LinearLayout.LayoutParams(width,height);
    	image.setLayoutParams(imageLayParams);
    	
    	drawable=ResourceUtils.loadDrawable("@drawable;vmg_preloader");
    	// The preloader drawable is copied and mutated before being handed to the animation
    	// manager, so changes to it stay local to this image.
    	mutableDrawable=drawable.getConstantState().newDrawable().mutate();
    	
        BackgroundUtils.setBackground(image,mutableDrawable);
    	
    	AnimationManager.updateTarget(AnimationManager.PRELOADER, image, true, "registerUserShowLoad",this);
    	
    	layout.addView(image);
    	
    	
    	
    	TextView text=new TextView(this);
    	
    	drawable=ResourceUtils.getDrawable(this,R.drawable.rounded_bg_for_date_caption);
        
 	   if (drawable!=null){
 	        BackgroundUtils.setBackground(text,drawable);
 	        // The badge background is recoloured through a mutated copy, as with the buttons,
 	        // leaving the rounded drawable from the resource untouched.
 	        mutableDrawable=((GradientDrawable)text.getBackground()).getConstantState().newDrawable().mutate();
 	        
 	        ((android.graphics.drawable.GradientDrawable)mutableDrawable).setColor(Color.parseColor("#868BAB"));
 	        BackgroundUtils.setBackground(text,mutableDrawable);
 	    }
 	   
 	    int padding=ViewUtils.dpToPx(5, this);
 	    
 	    text.setPadding(3*padding,padding,3*padding,padding);
 	    
 	    LinearLayoutCompat.LayoutParams textLayParams=new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT,LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
 	    
 	    
 	    text.setText("Отправка и проверка данных...");
 	    text.setTextColor(Color.parseColor("#FFFFFF"));
 	    
 	    text.setIncludeFontPadding(false);
 	    text.setGravity(Gravity.CENTER);
 	    
 	    
 	    LinearLayout container=new LinearLayout(this);
 	    container.setOrientation(LinearLayout.VERTICAL);
 	    container.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT,LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
 	    container.setPadding(0,5*padding,0,0);
 	    	
 	    
 	    container.addView(text);
    	
    	layout.addView(container);
    	
    	layout.invalidate();
    	
    	progressPopup.setContentView(layout);
    	progressPopup.setWidth(LinearLayoutCompat.LayoutParams.FILL_PARENT);
    	progressPopup.setHeight(LinearLayoutCompat.LayoutParams.FILL_PARENT);
    	// Touches outside the popup do not dismiss it.
    	progressPopup.setOutsideTouchable(false);
    	
    	ColorDrawable colorDrawable=new ColorDrawable(Color.parseColor("#CCFFFFFF"));
    	progressPopup.setBackgroundDrawable(colorDrawable);
    	
    	
    	View container2=((ViewGroup) findViewById(android.R.id.content));
    	
    	
    	
    	if (container2!=null){
    		// Showing is posted to the content view so it happens after the current pass, when the
    		// window can anchor a popup; the run checks progressPopup, so a dismiss between
    		// posting and running cancels the show.
    		container2.post(
    				new Runnable(){
    					@Override
public void run() {
    						if (progressPopup==null) return;
    						androidx.appcompat.app.AppCompatActivity activity=RegisterUserActivity.this;
    						if (activity==null) return;
    						View childView=activity.findViewById(android.R.id.content);
    						if (childView==null) return;
    						progressPopup.showAtLocation(childView,Gravity.NO_GRAVITY, 0,0);    
    					}
    				}
    				);
    	}
		
    	
    	

	}
	
	
	
	
	
	
	
}
