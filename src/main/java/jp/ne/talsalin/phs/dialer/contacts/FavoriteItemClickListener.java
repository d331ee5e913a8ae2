/*
 * Opens the detail screen of a tapped favorite. It takes the contact of the tapped row from the
 * list's ContactListAdapter and starts the view-contact intent through the owning fragment.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/**
 * お気に入りのタップで連絡先の詳細を開く.
 */
class FavoriteItemClickListener implements AdapterView.OnItemClickListener {
	final FavoriteFragment fragment;

	FavoriteItemClickListener(FavoriteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ContactInfo contact = ((ContactListAdapter) parent.getAdapter()).getItemAt(position).getContact();
		Intent intent = IntentFactory.viewContactIntent(contact.getContactId());
		// The OPERATION extra is true here, while FavoriteUpdateActivity sends the same extra as
		// false when it opens the contact chooser.
		intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", true);
		fragment.startActivity(intent);
	}
}
