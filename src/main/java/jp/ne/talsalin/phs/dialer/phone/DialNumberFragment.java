/*
 * Dial pad tab that collects a number in one buffer, shows it formatted, and places calls. Key
 * touches append characters and trigger AlertManager's DTMF tone and vibration. Long presses add
 * "+" or "P", or dial the number from getCenterVmTelno, and each short "*" tests the buffer
 * against special service codes. Every buffer edit is followed by updateDisplay, whose text change
 * drives onTextChanged to look up a matching contact and enable the delete key. dialOrCall chooses
 * between a Bluetooth PHS call through CallController and an ACTION_CALL intent, depending on the
 * PHS/3G toggle.
 */
package jp.ne.talsalin.phs.dialer.phone;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.TabFragment;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.contacts.ContactSearchActivity;
import jp.ne.talsalin.phs.dialer.setting.AudioGainSetting;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.RomConfigDialog;
import jp.ne.talsalin.phs.dialer.setting.TestMenuActivity;
import jp.ne.talsalin.phs.dialer.setting.TestModeController;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/**
 * This class is the fragment that includes dial pad, the search button etc..
 */
public class DialNumberFragment extends TabFragment implements
		TextWatcher, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	/**
	 * Created anew in each onCreateView with the current activity; used only when the buffer
	 * equals the rom_conf_number string.
	 */
	RomConfigDialog romConfigDialog;
	/**
	 * Passed to CallController.dialCall; toggled from the options menu, cleared after each PHS
	 * dial, and mirrored by the visibility of the iBunkei view.
	 */
	private boolean bunkeiEnabled = false;

	/**
	 * Kept so later handlers can look up child views; it is set in onCreateView.
	 */
	View rootView;
	/**
	 * Phone number TextView.
	 */
	TextView phoneNumberView;
	/**
	 * TextViews giving the large and medium font sizes.
	 */
	TextView largeFontView;
	/**
	 * Read only for their text sizes, which updateDisplay copies to phoneNumberView.
	 */
	TextView mediumFontView;

	/**
	 * When checked, dialOrCall takes the 3G intent path instead of the PHS path.
	 */
	ToggleButton phs3gToggle;

	/**
	 * String buffer to handle phone number.
	 */
	StringBuilder number = new StringBuilder(32);

	/**
	 * Set by onLongClick and cleared on each ACTION_DOWN, so the following ACTION_UP skips
	 * appending the key's own character for 1, * and 0.
	 */
	boolean longClickFired =  false;


	@Override
	public void afterTextChanged(Editable s) {
		// Nop
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Nop
	}

	/**
	 * Performs phone call or recall.
	 */
	protected void dialOrCall() {
		// An empty buffer means recall: the latest partner number from the call log is only loaded
		// and shown, so a second press is needed to dial it.
		if (number.length() == 0) {
			// No number, recall process
			String partnerNumber = CallLogDao.getInstance().getLatestPartnerNumber();
			// A null or empty call-log result leaves the buffer empty and the display unchanged.
			if (!"".equals(partnerNumber) && partnerNumber != null) {
				number.append(partnerNumber);
				updateDisplay();
			}
		} else {
			// Unchecked toggle: dial over the Bluetooth link, which requires CONNECTED state and
			// no call already in progress.
			if ( ! phs3gToggle.isChecked() ) {
				// PHS user number
				// 接続状態の場合ダイアル
				if ( BTConnManager.getInstance().getState() == ConnectionState.CONNECTED ) {
					// A call in progress blocks dialing with a toast; the buffer keeps its digits.
					if (PhoneCallHelper.isInCall(getActivity())) {
						DialogUtil.showToast(
								getActivity().getApplicationContext(),
								getString(R.string.competition_message));
						return;					
					} else {
						// The buffer and bunkeiEnabled are cleared only after dialCall has been
						// given the number and the flag, so the flag applies to this one call.
						CallController.getInstance().dialCall(number.toString(), bunkeiEnabled);
						number.setLength(0);
						
						bunkeiEnabled = false;
						rootView.findViewById(R.id.iBunkei).setVisibility(View.INVISIBLE);
												
						updateDisplay();
					}
				} else {
					// 切断時はダイアルさせず、メッセージを表示する
					DialogUtil.showToast(
							getActivity().getApplicationContext(),
							getString(R.string.bt_not_connected));
				}
			} else {
				// 3G user number
				String pnumber = PhoneCallHelper.fromStoredList(number.toString());
				// The buffer is cleared and redrawn before the call activity starts, so the dial
				// pad is empty afterwards.
				number.setLength(0);
				updateDisplay();
				
				// Creates a uri for the call.
				AppLog.logDebug("tel:" + pnumber);
				// The URI is built from the number returned by PhoneCallHelper.fromStoredList, not
				// from the raw buffer.
				Uri callUri = PhoneCallHelper.toTelUri(pnumber);
				// Creates an intent for the call.
				Intent callIntent = new Intent(
						Intent.ACTION_CALL, callUri);
				
				// starts call
				startActivity(callIntent);
			}
		}
	}
	/**
	 * Opens the test menu.
	 */
	protected void openTestMenu() {
		// Opened from handleSpecialNumber when the buffer equals test_menu_number.
		startActivityForResult(
				new Intent(getActivity(), TestMenuActivity.class),
				2);
	}
	/**
	 * Opens the contact search.
	 */
	protected void openContactSearch() {
		// The FOCUS extra and SEARCH_CONTACTS action are set for ContactSearchActivity to read;
		// the typed number is not passed.
		Intent intent = new Intent(getActivity(), ContactSearchActivity.class);
		intent.putExtra(
				"jp.ne.talsalin.phs.dialer.intent.extra.FOCUS", true);
		intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.SEARCH_CONTACTS");
		startActivity(intent);
	}

	/**
	 * Updates the display of phone number.
	 */
	protected void updateDisplay() {
		// The length limits below apply to the formatted string, which may differ in length from
		// the raw buffer.
		String displayNumber = PhoneCallHelper.formatNumberForDisplay(number
				.toString());
		// Over 14 formatted characters switch to the medium size and 14 or fewer use the large
		// size; for example 15 characters give the medium size.
		if (displayNumber.length() > 14) {
			// FontSize change
			float middleSize = mediumFontView.getTextSize();
			phoneNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, middleSize);
			
		} else {
			float largeSize = largeFontView.getTextSize();
			phoneNumberView.setTextSize(
					TypedValue.COMPLEX_UNIT_PX, largeSize);
		}
		
		// Wraps long numbers onto a second line
		if (displayNumber.length() > 16) {
			// Example: a 20-character string becomes its first 16 characters, a newline and the
			// last 4; at 15 or 16 characters the text is medium-sized but stays on one line.
			displayNumber = new StringBuilder().
			append(displayNumber.substring(0, 16)).
			append("\n").
			append(displayNumber.substring(16)).
			toString();
		}
		AppLog.logDebugWithArgs("size :", mediumFontView.getTextSize(), largeFontView.getTextSize(), phoneNumberView.getTextSize());
		// setText fires onTextChanged, which refreshes the contact name, the phone type label and
		// the delete key state.
		phoneNumberView.setText(displayNumber);
	}
	/**
	 * Handles the special numbers.
	 */
	protected void handleSpecialNumber() {
		// The matcher is built on every call but consulted only after the four exact-match codes
		// below fail.
		Matcher matcher = Pattern.compile(getString(R.string.adjust_audio_gain)).matcher(number.toString());
		String [] splitSpecialNumber;
		// Called only from onTouch after a "*" has been appended; the exact comparisons against
		// string resources run first, in this order.
		if (number.toString().equals(getString(R.string.test_menu_number))) {
			openTestMenu();
		} else if (number.toString().equals(getString(R.string.air_reg_number))) {
			TestModeController.getInstance().requestAirRegistration();
		} else if (number.toString().equals(getString(R.string.irm_reg_number))) {
			TestModeController.getInstance().requestIrmRegistration();
		} else if (number.toString().equals(getString(R.string.rom_conf_number))) {
			romConfigDialog.startRomConfig();
		} else if (matcher.find()) {
			// find() accepts the pattern anywhere in the buffer, not only as a full match.
			AudioGainSetting audioGain = new AudioGainSetting();
			// The buffer is split on "#": fields 0 to 2 are ignored, 3 and 4 become the two mic
			// gains, 5 and 6 the two speaker gains, and 7 sets both sidetone gains.
			splitSpecialNumber = Pattern.compile("#").split(number.toString());
			
			for (int i = 0; i < 8; i++) {
				if (i >= 3) {
					if (i < 5) {
						// Each field is read as a percentage: "50" gives 0.5f and "120" gives
						// 1.2f.
						audioGain.micGains[i -  3] = 
							Float.parseFloat(splitSpecialNumber[i].trim()) / 100;
					} else if (i < 7) {
						audioGain.speakerGains[i - 5] = 
							Float.parseFloat(splitSpecialNumber[i].trim()) / 100;
					} else {
						audioGain.sidetoneGains[0] = 
							audioGain.sidetoneGains[1] =
							Float.parseFloat(splitSpecialNumber[i].trim()) / 100;
					}
				}
			}
			// 音量設定処理
			CallController.getInstance().setAudioGain(audioGain);
		} else {
			// No code matched, so the buffer keeps its digits, including the trailing "*".
			return;
		}
		// A handled code is removed from the buffer; onTouch then calls updateDisplay to show the
		// empty number.
		number.setLength(0);
	}
	
	@Override
	public void onClick(View v) {
		AppLog.logDebugWithArgs("called.", v);
		// Any exception from these handlers is shown as an error toast instead of propagating.
		try {
			switch (v.getId()) {
			case R.id.bCalling:
				dialOrCall();
				break;
			case R.id.bDelete:
				// Removes the last character; the key is enabled only while the displayed text is
				// non-empty.
				number.deleteCharAt(number.length() - 1);
				updateDisplay();
				break;
			case R.id.bSearch:
				openContactSearch();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			ErrorHandler.showErrorToast(getActivity(), e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.logDebugWithArgs("called.", container);
		// With attachToRoot false, the container only supplies layout parameters, and the fragment
		// returns the inflated view itself.
		rootView = inflater.inflate(R.layout.dial_num,
				container, false);
		DialogUtil.applyTypeface(rootView);
		
		romConfigDialog = new RomConfigDialog(getActivity());
		
		// Takes over the phone number of the launching intent
		String phoneNumber = PhoneCallHelper.removeSeparators(PhoneCallHelper
				.getPhoneNumber(getActivity().getIntent()));
		
		// Sets the listeners
		rootView.findViewById(R.id.bDialOne).setOnTouchListener(this);
		// Keys 1, * and 0 also get long-click listeners because their characters are added on
		// release; onTouch returns false so long presses still reach onLongClick.
		rootView.findViewById(R.id.bDialOne).setOnLongClickListener(this);
		rootView.findViewById(R.id.bDialTwo).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialThree).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialFour).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialFive).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialSix).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialSeven).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialEight).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialNine).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialAsterisk).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialAsterisk).setOnLongClickListener(this);
		rootView.findViewById(R.id.bDialZero).setOnTouchListener(this);
		rootView.findViewById(R.id.bDialZero).setOnLongClickListener(this);
		rootView.findViewById(R.id.bDialHashMark).setOnTouchListener(this);
		rootView.findViewById(R.id.bCalling).setOnClickListener(this);
		rootView.findViewById(R.id.bDelete).setOnClickListener(this);
		// A long press on delete clears the whole buffer.
		rootView.findViewById(R.id.bDelete).setOnLongClickListener(this);
		// Starts disabled; onTextChanged enables it once the display holds text.
		rootView.findViewById(R.id.bDelete).setEnabled(false);
		rootView.findViewById(R.id.bSearch).setOnClickListener(this);
		phs3gToggle = (ToggleButton) rootView.findViewById(R.id.tbPhs3g);
		

		phoneNumberView = ((TextView) rootView.findViewById(R.id.etPhoneNum));
		// Registered before the initial updateDisplay below, so a number taken from the intent
		// also gets its contact lookup.
		phoneNumberView.addTextChangedListener(this);

		largeFontView = ((TextView) rootView.findViewById(R.id.vLargeFont));
		mediumFontView = ((TextView) rootView.findViewById(R.id.vMediumFont));
		
		// bunkeiEnabled outlives the view, so a recreated view restores the indicator from the
		// field.
		if (bunkeiEnabled) {
			rootView.findViewById(R.id.iBunkei).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.iBunkei).setVisibility(View.INVISIBLE);
		}
		
		// A recreated view finds the buffer holding the intent's number or the digits typed since,
		// so the number is taken only into an empty buffer.
		if (phoneNumber != null) {
			if (number.length() == 0) {
				number.append(phoneNumber);
			}
			updateDisplay();
		}
		
		return rootView;
	}
	
	@Override
	public boolean onLongClick(View v) {
		boolean retStatus = false;
		AppLog.logDebugWithArgs("called.", v);
		switch (v.getId()) {
		case R.id.bDialOne:
			// Acts only on an empty buffer: it is filled with the getCenterVmTelno number and
			// dialed at once through dialOrCall.
			if (number.length() == 0) {
				longClickFired = true;
				// When no digits are entered in the dialpad
				number.setLength(0);
				number.append(DialerSettings.getInstance().getCenterVmTelno());
				updateDisplay();
				dialOrCall();
			}
			// Returning true consumes the long press for each handled key, even when nothing was
			// added.
			retStatus = true;
			break;
		case R.id.bDialZero:
			// 32 is the buffer limit used throughout; at 32 characters no "+" is added and
			// longClickFired stays false, and the release handler skips too because of the same
			// limit.
			if (!(number.length() == 32)) {
				longClickFired = true;
				number.append("+");
				updateDisplay();
			}
			retStatus = true;
			break;
		case R.id.bDialAsterisk:
			// "P" is refused on an empty buffer, so the release then proceeds: a long press on "*"
			// with nothing typed appends "*" and runs handleSpecialNumber.
			if ((!(number.length() == 32)) && !(number.length() == 0)) {
				longClickFired = true;
				number.append("P");
				updateDisplay();
			}
			retStatus = true;
			break;
		case R.id.bDelete:
			number.setLength(0);
			updateDisplay();
			retStatus = true;
			break;
		default:
			break;
		}
		return retStatus;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppLog.logDebugWithArgs("called.", item);
		boolean retStatus = false;

		// Menu actions are ignored unless this fragment is the current tab, and retStatus then
		// stays false.
		if (isCurrentTab()) {
			switch (item.getItemId()) {
		    case R.id.menu_contacts_regist:
				// The raw buffer, not the formatted text, is offered as the new contact's number.
				startActivity(IntentFactory.insertContactIntent(number.toString()));
				retStatus = true;
				break;
			case R.id.menu_prefix_184:
				// toggle on and off
				if (number.toString().startsWith("184")) {
					number.delete(0, 3);
				} else if (number.toString().startsWith("186")) {
					number.replace(0, 3, "184");
				} else {
					number.insert(0, "184");
				}
				updateDisplay();
				retStatus = true;
				break;
			case R.id.menu_prefix_186:
				// toggle on and off
				if (number.toString().startsWith("186")) {
					number.delete(0, 3);
				} else if (number.toString().startsWith("184")) {
					number.replace(0, 3, "186");
				} else {
					number.insert(0, "186");
				}
				updateDisplay();
				retStatus = true;
				break;
			case R.id.menu_P_plus:
				// Unlike the long press, this path has no length check; onPrepareOptionsMenu hides
				// the item at 0 or 32 characters.
				number.append("P");
				updateDisplay();
				retStatus = true;
				break;
			case R.id.menu_bunkei_setting:
				if(bunkeiEnabled){
					//解除ボタン
					bunkeiEnabled = false;
					rootView.findViewById(R.id.iBunkei).setVisibility(View.INVISIBLE);
				}else{
					//設定ボタン
					bunkeiEnabled = true;
					rootView.findViewById(R.id.iBunkei).setVisibility(View.VISIBLE);
				}
				retStatus = true;
				
				break;
			default:
				retStatus = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retStatus;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		AppLog.logDebugWithArgs("called.", menu, getTag());
		// Shows all menu items first
		if (inflateMenu(menu, R.menu.dial_num)) {
			// Every item starts visible so the checks below only need to hide some.
			menu.findItem(R.id.menu_contacts_regist).setVisible(true);
			menu.findItem(R.id.menu_prefix_184).setVisible(true);
			menu.findItem(R.id.menu_prefix_186).setVisible(true);
			menu.findItem(R.id.menu_P_plus).setVisible(true);
			if (bunkeiEnabled) {
				//解除ボタンを表示する
				menu.findItem(R.id.menu_bunkei_setting).setTitle(getString(R.string.menu_bunkei_release));
			} else {
				//設定ボタンを表示する
				menu.findItem(R.id.menu_bunkei_setting).setTitle(getString(R.string.menu_bunkei_setting));
			}
			
			// An empty buffer leaves nothing to register as a contact.
			if (number.length() == 0) {
				menu.findItem(R.id.menu_contacts_regist).setVisible(false);
			}
			// A prefix insert adds 3 characters, so hiding the items at 30 or more keeps the
			// result within 32 (29 + 3 = 32); numbers already prefixed keep them because toggling
			// removes or swaps the prefix without growing the buffer.
			if ((number.length()) >= 30) {
				if (!(number.toString().startsWith("184"))
						&& !(number.toString().startsWith("186"))) {
					// hides the prefix items
					menu.findItem(R.id.menu_prefix_184).setVisible(false);
					menu.findItem(R.id.menu_prefix_186).setVisible(false);
				}
			}
			if ((number.length() == 32) || (number.length() == 0)) {
				menu.findItem(R.id.menu_P_plus).setVisible(false);
			}
		}
	}

	@Override
	public void onResume() {
		AppLog.logDebug("called.");
		// Volume keys then adjust the music stream, which is the stream AlertManager's
		// ToneGenerator plays DTMF tones on.
		super.onResume();
		// Sets the volume control to the media stream
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		TextView namelabel = (TextView) rootView.findViewById(R.id.tvCallName);
		TextView tvLabel = (TextView) rootView.findViewById(R.id.tvLabel);
		// The lookup uses the displayed text s, the formatted and possibly line-wrapped string set
		// by updateDisplay.
		ContactInfo contact = ContactManager.getInstance().findContactByAnyFormat(s.toString());
		if (contact != null) {
			
			namelabel.setText(contact.getDisplayName());
			String typeName = contact.getPhoneTypeLabel(
					contact.getPhoneType(), getActivity());
			tvLabel.setText(getActivity().getString(R.string.phone_type_dormat,
					typeName));
		} else {
			namelabel.setText("");
			tvLabel.setText("");
		}
		// Sets the enabled property of the erase button
		if (s.toString().length() > 0) {
			// The delete key follows the displayed text, so it is disabled whenever the display is
			// empty.
			rootView.findViewById(R.id.bDelete).setEnabled(true);
		} else {
			rootView.findViewById(R.id.bDelete).setEnabled(false);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press, keys without a long-press action append their character at once; 1, * and 0
		// give only tone and vibration here and are appended on release.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			longClickFired = false;
			// At 32 characters a press gives no tone, vibration or character.
			if (!(number.length() == 32)) {
				switch (v.getId()) {
				case R.id.bDialOne:
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_1);
					break;
				case R.id.bDialTwo:
					number.append("2");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_2);
					break;
				case R.id.bDialThree:
					number.append("3");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_3);
					break;
				case R.id.bDialFour:
					number.append("4");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_4);
					break;
				case R.id.bDialFive:
					number.append("5");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_5);
					break;
				case R.id.bDialSix:
					number.append("6");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_6);
					break;
				case R.id.bDialSeven:
					number.append("7");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_7);
					break;
				case R.id.bDialEight:
					number.append("8");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_8);
					break;
				case R.id.bDialNine:
					number.append("9");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_9);
					break;
				case R.id.bDialAsterisk:
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_S);
					break;
				case R.id.bDialZero:
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_0);
					break;
				case R.id.bDialHashMark:
					number.append("#");
					AlertManager.getInstance().vibrateForDialpad();
					AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_P);
					break;
				default:
					break;
				}
				updateDisplay();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The tone always stops on release, even when the buffer is full.
			AlertManager.getInstance().stopDtmfTone();
			// Skipped when a long press already acted, so 1, * and 0 are added only on a short
			// press.
			if (!(number.length() == 32) && !longClickFired) {
				switch (v.getId()) {
				case R.id.bDialOne:
					number.append("1");
					break;
				case R.id.bDialAsterisk:
					number.append("*");
					// Each short "*" press checks the buffer for a special code with the "*"
					// already appended.
					handleSpecialNumber();
					break;
				case R.id.bDialZero:
					number.append("0");
					break;
				default:
					break;
				}
				updateDisplay();
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture stops the tone and appends nothing.
			AlertManager.getInstance().stopDtmfTone();
		}
		// Returning false leaves the event to the view, so click and long-click detection still
		// run.
		return false;
	}
}
