/*
 * Draws a vertical section index at the right edge of a ListView and lets a touch jump through it.
 * Sections come from the adapter only when it implements SectionIndexer. setSize must run before
 * draw or handleTouch, because it creates the bounds that both use. show and hide switch
 * visibility through alpha 1 or 0. handleTouch maps a touch's y to a section, scrolls the list to
 * that section's first row, and records the section, so draw paints a large preview label in the
 * middle of the view until the finger lifts.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import jp.ne.talsalin.phs.dialer.R;

/**
 * Index Overlay Helper
 */
public class IndexOverlay {

	private int viewWidth; // ビューの幅
	private int viewHeight; // ビューの高さ

	private SectionIndexer sectionIndexer = null; // このインデクサーで制御する
	private String[] sections = null; // セクション名一覧

	private boolean visible = false; // このビューを表示するか

	private boolean touching = false; // タッチ中かどうかを示す
	private int currentSection = -1; // 現在のセクション
	private int drawnSection = -1; // 描画済みのセクション

	private RectF bounds; // 枠
	private float alpha; // 透過度

	private float density;
	private float scaledDensity;
	private float indexWidth;
	private float padding;
	private float inset;
	private int textColor;

	private ListView listView = null;

	/**
	 * インスタンスを構築する
	 *
	 * @param ctx
	 * 	... コンテキスト
	 * @param listView
	 * 	... 対象のリストビュー
	 */
	public IndexOverlay(Context ctx, ListView listView) {
		// density sizes the strip, and scaledDensity sizes the text, so labels also follow the
		// user's font scale.
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		density = metrics.density;
		scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;

		this.listView = listView;
		ListAdapter adapter = this.listView.getAdapter();
		setAdapter(adapter);

		// The strip is 22 dp wide with 8 dp padding; inset is zero.
		indexWidth = 22 * density;
		padding = 8 * density;
		inset = 0 * density;
		textColor = ctx.getResources().getColor(R.color.index_text);
	}

	/**
	 * 指定された位置のセクションインデックスを返す
	 */
	private int getSectionForY(float y) {
		// With no sections, or a y above the top padding, the result is section 0; a y within the
		// bottom padding gives the last section.
		if (sections == null || sections.length == 0 || y < bounds.top + padding) {
			return 0;
		}
		if (y >= bounds.top + bounds.height() - padding) {
			return sections.length - 1;
		}
		// Example: bounds top 8, height 400, padding 8 and 26 sections give slots of (400-16)/26 ≈
		// 14.77 px, so y=100 gives (100-8-8)/14.77 ≈ 5.69, truncated to section 5.
		return (int)((y - bounds.top - padding) / ((bounds.height() - 2 * padding) / sections.length));
	}

	/**
	 * 引数が有効範囲内にあるかどうかを返す。
	 */
	private boolean isInside(float x, float y) {
		// Only the left edge is checked horizontally, so any x right of it counts, including the
		// right padding.
		return (x >= bounds.left && y >= bounds.top && y <= bounds.top + bounds.height());
	}

	/**
	 * インデックスを描画する
	 */
	private void drawIndex(Canvas c) {
		Paint textPaint = new Paint();
		textPaint.setColor(textColor);
		// Text opacity follows alpha: 1 draws it opaque and 0 makes it invisible.
		textPaint.setAlpha((int)(255f * alpha));
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(14f * scaledDensity);

		float sectionHeight = (bounds.height() - 2f * padding) / sections.length;
		// textOffset centres each label vertically within its slot.
		float textOffset = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2f;

		for (int i = 0; i < sections.length; ++i) {
			String s = sections[i];
			float realWidth = textPaint.measureText(s);
			// x centres the label within the strip's width; subtracting ascent turns the top of
			// the slot into a text baseline.
			c.drawText(s, (indexWidth - realWidth) / 2f + bounds.left, bounds.top + padding + i * sectionHeight + textOffset - textPaint.ascent(), textPaint);
		}
	}

	/**
	 * インデクサーを表示する
	 */
	public void show() {
		// Calling show while already visible leaves alpha as it is.
		if (!visible) {
			alpha = 1f;
			visible = true;
		}
	}

	/**
	 * Example: a 480x800 view at density 2 gives padding 16 and width 44, so bounds (420, 16, 464,
	 * 784).
	 */
	public void setSize(int width, int height, int oldw, int oldh) {
		this.viewWidth = width;
		this.viewHeight = height;

		// オーバーレイのサイズを指定する
		bounds = new RectF(
				viewWidth - padding - indexWidth,
				padding,
				viewWidth - padding,
				viewHeight - padding);
	}

	/**
	 * インデクサーを描画する
	 */
	public void draw(Canvas c) {
		if (visible) {
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(Color.GRAY);
			// The background is at most 64 of 255 opaque, a faint grey box.
			backgroundPaint.setAlpha((int)(64f * alpha));
			backgroundPaint.setAntiAlias(true);

			c.drawRoundRect(bounds, 5f * density, 5f * density, backgroundPaint);

			if (sections != null && sections.length > 0) {
				drawIndex(c);
			}
			drawPreview(c);
		}
	}

	/**
	 * アダプタを設定する
	 *
	 * @param adapter
	 * 	... アダプタ
	 */
	public void setAdapter(Adapter adapter) {
		// An adapter that is not a SectionIndexer leaves the previous indexer and sections in
		// place.
		if (adapter instanceof SectionIndexer) {
			this.sectionIndexer = (SectionIndexer)adapter;
			updateSections();
		}
	}

	/**
	 * タッチイベントを処理する
	 *
	 * @return ... イベントを処理した場合 true
	 */
	public boolean handleTouch(MotionEvent ev) {
		boolean skip = false;
		switch (ev.getAction()) {
			// A down event is taken only while the overlay is visible and inside the strip; true
			// lets the caller skip normal list handling.
			case MotionEvent.ACTION_DOWN:
				if (visible) {
					if (isInside(ev.getX(), ev.getY())) {
						touching = true;
						currentSection = getSectionForY(ev.getY());
						int newPosition = sectionIndexer.getPositionForSection(currentSection);
						// A negative position means the section has no row, so the selection and
						// the preview stay as they were.
						if (newPosition >= 0) {
							listView.setSelection(newPosition);
							drawnSection = currentSection;
						}
						skip = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touching) {
					if (isInside(ev.getX(), ev.getY())) {
						currentSection = getSectionForY(ev.getY());
						int newPosition = sectionIndexer.getPositionForSection(currentSection);
						if (newPosition >= 0) {
							listView.setSelection(newPosition);
							drawnSection = currentSection;
						}
					}
					// Once a touch has started in the strip, move events are consumed even outside
					// it, so dragging off the strip does not scroll the list.
					skip = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Clearing both section markers ends the preview; the up event itself is not
				// consumed.
				if (touching) {
					touching = false;
					currentSection = -1;
					drawnSection = -1;
				}
				break;
		}
		return skip;
	}

	/**
	 * Overlay用クラスの非表示化
	 */
	public void hide() {
		if (visible) {
			alpha = 0f;
			visible = false;
		}
	}

	/**
	 * セクションのプレビュー（現在のセクションを大きな文字で表示）を表示する
	 */
	void drawPreview(Canvas c) {
		// drawnSection is set only when a row was found, so a touch on an empty section shows no
		// preview.
		if (currentSection >= 0 && drawnSection >= 0) {
			String previewText = sections[drawnSection];
			Paint previewPaint = new Paint();
			previewPaint.setColor(Color.BLACK);
			previewPaint.setAntiAlias(true);
			previewPaint.setTextSize(50f * scaledDensity);

			float previewTextWidth = previewPaint.measureText(sections[drawnSection]);

			// x centres the text horizontally; subtracting half of ascent plus descent puts the
			// glyphs' middle at the view's vertical centre.
			c.drawText(previewText,
					viewWidth / 2 - previewTextWidth / 2f,
					viewHeight / 2 -(previewPaint.ascent() + previewPaint.descent()) / 2f,
					previewPaint);
		}
	}

	/**
	 * インデックス即ち sections を更新する
	 */
	public void updateSections() {
		// The indexer's sections must be a String array; call again after the adapter's sections
		// change to refresh the labels.
		this.sections = (String[]) sectionIndexer.getSections();
	}
}
