/*
 * Shows one tappable mark per favorite page and highlights the current one. Tapping a mark moves
 * the fragment's ViewPager to the page index stored in that mark's tag. setup must run before
 * setCurrentPage, because setCurrentPage reads the container that setup stores.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.ne.talsalin.phs.dialer.R;

/**
 * お気に入りのページ位置の表示 (ページごとの印、タップでそのページへ)
 */
public class PageNavigator implements View.OnClickListener {

	final FavoriteFragment fragment;
	LinearLayout container;

	public PageNavigator(FavoriteFragment fragment) {
		this.fragment = fragment;
	}

	public void setup(LinearLayout container, int pageCount) {
		this.container = container;
		for (int i = 0; i < pageCount; i++) {
			ImageView mark = new ImageView(fragment.getActivity());
			mark.setImageResource(R.drawable.page_indicator);
			mark.setPadding(6, 6, 6, 6);
			// The tag is the zero-based page index that onClick reads back.
			mark.setTag(i);
			mark.setOnClickListener(this);
			container.addView(mark);
		}
	}

	/**
	 * 現在のページの印を選択状態にする。ページ数を超える値は最後のページとする。
	 */
	public void setCurrentPage(int page) {
		// Example: with 3 marks, page 5 selects mark 2. With no marks, current is -1 and nothing
		// is selected.
		int current = Math.min(page, container.getChildCount() - 1);
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setSelected(i == current);
		}
	}

	@Override
	public void onClick(View v) {
		fragment.viewPager.setCurrentItem((Integer) v.getTag());
	}
}
