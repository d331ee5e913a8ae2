/*
 * Shows a list of accounts, one row each, with the account's name, type and icon. getView inflates
 * a row only when no recycled view is given, caches its child views in an AccountViewHolder kept
 * as the view's tag, and rebinds that holder on every call. A null entry in the list becomes a "no
 * account" row with a fixed icon and the type line hidden. getCount and getItem read the list
 * passed to the constructor directly, so changes to that list show on the next redraw.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * アカウントリストのアダプター
 */
public class AccountListAdapter extends ArrayAdapter {

	/**
	 * The same list handed to the superclass; getAccount, getCount and getItem all read it.
	 */
	private List accounts;

	public AccountListAdapter(Context context, List accounts) {
		super(context, 0, accounts);
		this.accounts = accounts;
	}

	/**
	 * 指定されたインデックスのアカウントを返す。
	 */
	public Account getAccount(int pos) {
		// Entries must be Account or null; a null entry comes back as null, and getView then draws
		// the no-account row.
		return (Account) accounts.get(pos);
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int pos) {
		return getAccount(pos);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		Account account = getAccount(pos);
		View v = convertView;

		AccountViewHolder holder;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.contacts_account_list_item, null);

			holder = new AccountViewHolder();
			holder.nameView = (TextView) v.findViewById(R.id.tvName);
			holder.typeView = (TextView) v.findViewById(R.id.tvType);
			holder.iconView = (ImageView) v.findViewById(R.id.iAccount);
			// The typeface is applied once, when the row is inflated, and a recycled row keeps it.
			DialogUtil.applyTypeface(v);
			v.setTag(holder);
		} else {
			holder = (AccountViewHolder) v.getTag();
		}

		if (account != null) {
			holder.nameView.setText(account.name);
			holder.typeView.setText(account.type);
			// Visibility is set back to VISIBLE because a recycled row may have had its type line
			// hidden by the no-account branch.
			holder.typeView.setVisibility(View.VISIBLE);

			Drawable d = ContactUtils.getAccountIcon(account, getContext());
			// When no icon is found, the image is cleared, as a recycled row may still show another.
			if (d != null) {
				holder.iconView.setImageDrawable(d);
			} else {
				holder.iconView.setImageDrawable(null);
			}
		} else {
			holder.nameView.setText(R.string.contacts_no_account);
			holder.typeView.setText("");
			holder.typeView.setVisibility(View.GONE);
			// A fixed icon overwrites whatever icon a recycled row last showed.
			holder.iconView.setImageResource(R.drawable.icon_address);
		}

		return v;
	}

}
