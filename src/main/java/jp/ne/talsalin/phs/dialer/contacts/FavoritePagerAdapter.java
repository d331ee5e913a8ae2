/*
 * Builds one ListView per page of favorite contacts for a ViewPager. Each page wraps its contacts
 * in ContactItem rows that use their display names. Every page gets its own ContactListAdapter,
 * but all pages share the fragment's image loader, inflater, item listener and context menu. The
 * page view itself is returned as the pager's key object.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.R;

/**
 * お気に入りのページ (1ページ9件のリスト) を作るアダプター
 */
public class FavoritePagerAdapter extends PagerAdapter {

	final FavoriteFragment fragment;
	Context context;
	List<List<ContactInfo>> pages;

	public FavoritePagerAdapter(FavoriteFragment fragment, Context context, List<List<ContactInfo>> pages) {
		this.fragment = fragment;
		this.context = context;
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		List items = new ArrayList();
		for (ContactInfo contact : pages.get(position)) {
			items.add(new ContactItem(contact, contact.getDisplayName(), null));
		}
		ContactListAdapter adapter = new ContactListAdapter(context, false, fragment.imageLoader);
		adapter.setItems(items);

		ListView page = (ListView) fragment.layoutInflater.inflate(R.layout.favorite_page, container, false);
		page.setAdapter(adapter);
		page.setOnItemClickListener(fragment.pageListener);
		// 長押しでフラグメントのコンテキストメニュー (位置はページ内の位置)
		fragment.registerForContextMenu(page);
		container.addView(page);
		// Returning the view itself lets isViewFromObject compare by identity and lets destroyItem
		// remove the object directly as a View.
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
