/*
 * Shows the user's starred contacts as swipeable pages of nine, with a row of page indicators
 * below. refreshFavorites rebuilds the pages from ContactManager, installs a new pager adapter and
 * rebuilds the navigator. It runs on resume when this is the current tab, on tab reselection and
 * after a contact is unstarred. A long press saves the pressed contact's page, position, primary
 * phone and email in fields, which onContextItemSelected reads to call, text, dial, email, edit or
 * unstar that contact.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.TabFragment;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

public class FavoriteFragment extends TabFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	FavoriteItemClickListener pageListener;

	LayoutInflater layoutInflater;

	ViewPager viewPager;
	FavoritePagerAdapter adapter;
	PageNavigator pageNavigator;
	/**
	 * Starred contacts in pages of at most nine, rebuilt in place by refreshFavorites and passed
	 * to each new FavoritePagerAdapter; its size is the page count.
	 */
	List<List<ContactInfo>> pages = new ArrayList<List<ContactInfo>>();

	View rootView;

	ImageLoader imageLoader;

	/**
	 * Page, position, primary phone and primary email of the long-pressed contact, saved by
	 * onCreateContextMenu for onContextItemSelected.
	 */
	int itemPosition;
	int currentPage;
	String phoneNumber;
	String emailAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.favorite, container, false);
		DialogUtil.applyTypeface(rootView);
		layoutInflater = inflater;
		// Started in onResume and stopped in onPause.
		imageLoader = new ImageLoader(getActivity());
		initViews();
		return rootView;
	}

	private void initViews() {
		rootView.findViewById(R.id.b_favorite_add).setOnClickListener(this);

		viewPager = (ViewPager)rootView.findViewById(R.id.favorite_viewpager);
		viewPager.setOnPageChangeListener(this);
		pageListener = new FavoriteItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		imageLoader.start();
		// Refreshes only while this fragment is the selected tab; otherwise onReselected rebuilds
		// the pages later.
		if (isCurrentTab()) {
			refreshFavorites();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		imageLoader.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false when this is not the current tab, so the remove item is acted on only by
		// the visible favorites page.
		if (!isCurrentTab()) {
			return false;
		}
		switch (item.getItemId()) {
		case R.id.menu_remove:

			Intent intent = new Intent(getActivity(), FavoriteUpdateActivity.class);
			intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.REMOVE_FAVORITE");
			// Request code 3 marks the remove flow; the add flow in onClick uses 2.
			startActivityForResult(intent, 3);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		AppLog.logDebugWithArgs("called.", menu, getTag());
		if (inflateMenu(menu, R.menu.favorite)) {
			// With no starred contacts there are no pages, so the remove item is hidden.
			if (pages.size() == 0) {
				menu.findItem(R.id.menu_remove).setVisible(false);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		currentPage = viewPager.getCurrentItem();
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = viewPager.getCurrentItem();
		pageNavigator.setCurrentPage(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AppLog.logDebugWithArgs("called.", menu, v, menuInfo);
		itemPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		currentPage = viewPager.getCurrentItem();
		ContactInfo recordInfo = pages.get(currentPage).get(itemPosition);
		String contactId = recordInfo.getContactId();

		phoneNumber = ContactUtils.getPrimaryPhone(contactId);
		emailAddress = ContactUtils.getPrimaryEmail(contactId);

		getActivity().getMenuInflater().inflate(R.menu.favorite_p_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuItem phsMenu = menu.findItem(R.id.menu_favorite_p_phs);
		MenuItem _3gMenu = menu.findItem(R.id.menu_favorite_p_3g);
		MenuItem dialMenu = menu.findItem(R.id.menu_favorite_p_dial);
		MenuItem smsMenu = menu.findItem(R.id.menu_favorite_p_sms);
		MenuItem emailMenu = menu.findItem(R.id.menu_favorite_p_email);

		// A contact without a primary phone gets no PHS, 3G, dial or SMS items; one without an
		// email gets no email item.
		if (phoneNumber == null) {
			phsMenu.setVisible(false);
			_3gMenu.setVisible(false);
			dialMenu.setVisible(false);
			smsMenu.setVisible(false);
		}

		if (emailAddress == null) {
			emailMenu.setVisible(false);
		}

		menu.setHeaderTitle(resolveDisplayName(recordInfo, phoneNumber, emailAddress));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AppLog.logDebugWithArgs("called.", item);
		boolean done = false;

		switch (item.getItemId()) {
		case R.id.menu_favorite_p_sms:
			startActivity(IntentFactory.smsIntent(phoneNumber));
			done = true;
			break;
		case R.id.menu_favorite_p_3g:
			startActivity(IntentFactory.callIntent(phoneNumber));
			done = true;
			break;
		case R.id.menu_favorite_p_phs: {
			// A PHS call needs the BTConnManager link, so it is refused with a toast when that
			// link is not connected or a call is already in progress; either way the item counts
			// as handled.
			if (BTConnManager.getInstance().getState() != ConnectionState.CONNECTED) {
				DialogUtil.showToast(getActivity(), getString(R.string.bt_not_connected));
				done = true;
				break;
			}

			if (PhoneCallHelper.isInCall(getActivity())) {
				DialogUtil.showToast(getActivity(), getString(R.string.competition_message));
				done = true;
				break;
			}

			CallController.getInstance().dialCall(phoneNumber, false);

			done = true;
			break;
		}
		case R.id.menu_favorite_p_dial:
			startActivity(IntentFactory.dialIntent(getActivity(), phoneNumber));
			done = true;
			break;
		case R.id.menu_favorite_p_remove_favorite:
			// Unstars the stored contact, then rebuilds the pages so it disappears and later
			// contacts move up one slot.
			ContactManager.getInstance().setStarred(pages.get(currentPage).get(itemPosition).getContactId(), false);
			refreshFavorites();
			done = true;
			break;
		case R.id.menu_favorite_p_edit_contacts:
			startActivity(IntentFactory.editContactIntent(pages.get(currentPage).get(itemPosition).getContactId()));
			done = true;
			break;
		case R.id.menu_favorite_p_email:
			startActivity(IntentFactory.emailIntent(emailAddress));
			done = true;
			break;
		default:
			// Unknown items also rebuild the pages before the superclass handles them.
			refreshFavorites();
			return super.onContextItemSelected(item);
		}
		return done;
	}

	/**
	 * Returns the first non-null, non-empty value among the display name, phone number and email,
	 * else a "no info" string resource; an empty name with phone 0312345678 gives that number.
	 */
	String resolveDisplayName(ContactInfo recordInfo, String phoneNumber, String emailAddress) {
		String name = null;

		if (recordInfo.getDisplayName() != null && !"".equals(recordInfo.getDisplayName())) {
			name = recordInfo.getDisplayName();
		} else if (phoneNumber != null && !"".equals(phoneNumber)) {
			name = phoneNumber;
		} else if (emailAddress != null && !"".equals(emailAddress)) {
			name = emailAddress;
		} else {
			name = getActivity().getString(R.string.contacts_no_info);
		}
		return name;
	}

	void refreshFavorites() {
		pages.clear();

		List<ContactInfo> list = ContactManager.getInstance().getStarredContacts();

		// Page count rounds up: 10 contacts give 10 / 9 = 1, plus 1 for the remainder, so 2 pages.
		int maxPage = list.size() / 9;
		if (list.size() % 9 > 0) {
			maxPage += 1;
		}

		// split the starred contacts into pages of nine
		for (int i = 0; i < list.size(); i++) {
			List<ContactInfo> items = new ArrayList<ContactInfo>();
			// Slots 0 to 7 advance i themselves, and the ninth slot leaves that step to the outer
			// loop's i++. For 10 contacts, the first pass takes indexes 0 to 8 and the second
			// takes index 9, then stops at the size check.
			for (int j = 0; j < 9; j++) {
				if (i >= list.size()) {
					break;
				}

				if (j == 8) {
					items.add(list.get(i));
				} else {
					items.add(list.get(i));
					i++;
				}
			}
			pages.add(items);
		}

		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.favorite_pagenavi_layout);
		layout.removeAllViews();
		pageNavigator = new PageNavigator(this);
		pageNavigator.setup(layout, maxPage);

		// The visible page is read before the new adapter is installed and then restored, keeping
		// the same page index across a refresh.
		int showPage = viewPager.getCurrentItem();

		adapter = new FavoritePagerAdapter(this, getActivity(), pages);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(showPage);

		pageNavigator.setCurrentPage(showPage);
	}

	@Override
	public void onReselected() {
		super.onReselected();
		// Refreshes only once created is set, since refreshFavorites needs rootView and viewPager
		// from onCreateView.
		if (created) {
			refreshFavorites();
		}
	}

	@Override
	public void onClick(View v) {
		AppLog.logDebugWithArgs("called.", v.getId());

		// Only the add button is registered with this listener; other ids are ignored.
		if (v.getId() != R.id.b_favorite_add) {
			return;
		}

		Intent intent = new Intent(getActivity(), FavoriteUpdateActivity.class);
		intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.ADD_FAVORITE");
		startActivityForResult(intent, 2);
	}
}
