/*
 * ListView whose rows can be dragged to reorder them while sortable is on. A drag starts on a long
 * press, or on ACTION_DOWN over the order button when one is set. startDrag shows a bitmap of the
 * row in a floating window, continueDrag moves it and auto-scrolls near the edges, and stopDrag
 * removes it. The Resolver maps positions during the move and hears isChanged on release.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class SortableListView extends ListView implements
        AdapterView.OnItemLongClickListener {

    private MotionEvent downEvent;
    private boolean sortable = false;
    private boolean dragging = false;
    private Resolver dragListener = new IdentityResolver();
    /**
     * Alpha 128 of 255, so the tint behind the floating snapshot is about half transparent;
     * setBackgroundColor replaces it.
     */
    private int dragBackgroundColor = Color.argb(128, 160, 160, 255);
    private Bitmap dragBitmap = null;
    private ImageView dragView = null;
    private WindowManager.LayoutParams dragLayoutParams = null;
    /**
     * Adapter position being dragged, or -1 when none; after each move it holds whatever the
     * Resolver returned.
     */
    private int dragPosition = -1;

    public SortableListView(Context aContext) {
        super(aContext);
        this.init();
    }

    public SortableListView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        this.init();
    }

    private int positionOf(MotionEvent event) {
        AppLog.logVerboseWithArgs("event :", event.getAction(), event.getX(),
                event.getY());
        return this.pointToPosition((int) event.getX(), (int) event.getY());
    }

    private View getViewAt(int i) {
        // Maps an adapter position to a child index among the visible rows; positions off screen
        // give null.
        return this.getChildAt(i - this.getFirstVisiblePosition());
    }

    /**
     * Returns true only when a floating view was removed, which is when onTouchEvent consumes the
     * event.
     */
    private boolean stopDrag(MotionEvent event, boolean resolve) {
        boolean done = false;
        AppLog.logDebug("called.");

        if (this.dragging) {
            // The listener hears about the move only on ACTION_UP; the target may be
            // INVALID_POSITION when released off the rows.
            if (resolve && this.dragListener != null) {
                /* リスナにアイテムの移動を通知する */
                this.dragListener.isChanged(this.dragPosition,
                        this.positionOf(event));
            }
            this.dragging = false;

            if (this.dragView != null) {
                this.getWindowManager().removeView(this.dragView);
                this.dragView = null;
                this.dragBitmap = null;
                done = true;
            }
        }
        return done;
    }

    private void saveDownEvent(MotionEvent event) {
        // obtain makes a copy, because the framework recycles the original event after dispatch.
        // The copy of the previous touch goes back to the pool.
        if (this.downEvent != null) {
            this.downEvent.recycle();
        }
        this.downEvent = MotionEvent.obtain(event);
    }

    private boolean continueDrag(MotionEvent event) {
        if (!this.dragging || this.dragView == null) {
            return false;
        }
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // Edge zones scale with the list height. For a height of 900, upBound is 100 and lowBound
        // is 225: y below 100 gives -25, y from 100 to 224 gives -8, y above 675 gives 8, and y
        // above 800 gives 25. Anything in between leaves amount at 0.
        final int height = this.getHeight();
        final int mid = height / 2;
        final int upBound = height / 9;
        final int lowBound = height / 4;
        int amount = 0;

        // No scrolling happens within 500 ms of the down time; startDrag passes the down event
        // itself, whose difference is 0.
        if (event.getEventTime() - event.getDownTime() < 500) {
            amount = 0;
        } else if (y < lowBound) {
            amount = y < upBound ? -25 : -8;
        } else if (y > height - lowBound) {
            amount = y > height - upBound ? 25 : 8;
        }

        if (amount != 0) {
            // Scrolls by moving the row at the vertical middle so its top shifts by -amount; a
            // negative amount pushes rows down and reveals earlier items. If the middle hits no
            // row, as on a divider, a point dividerHeight + 64 px lower is tried.
            int adjustPosition = this.pointToPosition(0, mid);

            if (adjustPosition == ListView.INVALID_POSITION) {
                adjustPosition = this.pointToPosition(0, mid
                        + this.getDividerHeight() + 64);
            }

            View adjustView = this.getViewAt(adjustPosition);
            if (adjustView != null) {
                final int top = adjustView.getTop() - amount;
                this.setSelectionFromTop(adjustPosition, top);
            }
        }

        if (this.dragView.getHeight() < 0) {
            this.dragView.setVisibility(View.INVISIBLE);
        } else {
            this.dragView.setVisibility(View.VISIBLE);
        }

        // The window is moved even when no scroll happened, so the snapshot follows the finger
        // vertically.
        this.updateDragLayout(x, y);
        this.getWindowManager().updateViewLayout(this.dragView,
                this.dragLayoutParams);

        if (this.dragListener != null) {
            // The Resolver maps the current drag position and the row under the finger to the new
            // drag position.
            this.dragPosition = this.dragListener.resolve(this.dragPosition,
                    this.pointToPosition(x, y));
        }

        // Returning true makes onTouchEvent consume the move, so the list does not scroll itself.
        return true;
    }

    private boolean startDrag() {
        AppLog.logDebug("called.");
        this.dragPosition = this.positionOf(this.downEvent);
        // A down outside any row gives -1, and no drag starts.
        if (this.dragPosition < 0) {
            return false;
        }

        this.dragging = true;
        final View item = this.getViewAt(this.dragPosition);

        Canvas canvas = new Canvas();
        WindowManager manager = this.getWindowManager();

        // The row is drawn into an ARGB_8888 bitmap of its own size, which the floating ImageView
        // then shows.
        this.dragBitmap = Bitmap.createBitmap(item.getWidth(),
                item.getHeight(), bitmapConfig);
        canvas.setBitmap(this.dragBitmap);
        item.draw(canvas);

        if (this.dragView != null) {
            manager.removeView(this.dragView);
        }
        if (this.dragLayoutParams == null) {
            this.createDragLayoutParams();
        }
        this.dragView = new ImageView(this.getContext());
        this.dragView.setBackgroundColor(this.dragBackgroundColor);
        this.dragView.setImageBitmap(this.dragBitmap);
        manager.addView(this.dragView, this.dragLayoutParams);

        if (this.dragListener != null) {
            this.dragPosition = this.dragListener.resolve(this.dragPosition);
        }

        // Places the snapshot at the down point at once; the down event's time equals its down
        // time, so no auto-scroll runs.
        return this.continueDrag(this.downEvent);
    }

    void init() {
        this.setOnItemLongClickListener(this);
    }

    protected void updateDragLayout(int x, int y) {
        // Puts the snapshot 32 px above the touch point, measured from this list's top; x stays
        // where createDragLayoutParams put it.
        this.dragLayoutParams.y = this.getTop() + y - 32;
    }

    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * ドラッグ中の透過画像用のWindowManager.LayoutParamsを設定する。
     */
    protected void createDragLayoutParams() {
        this.dragLayoutParams = new WindowManager.LayoutParams();

        this.dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        this.dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches keep reaching this list underneath and the
        // drag goes on; FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
        this.dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        this.dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        this.dragLayoutParams.windowAnimations = 0;

        this.dragLayoutParams.x = this.getLeft();
        this.dragLayoutParams.y = this.getTop();
    }

    protected WindowManager getWindowManager() {
        return (WindowManager) this.getContext().getSystemService(
                Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onItemLongClick(AdapterView aParent, View aView,
            int aPosition, long aId) {
        // Only a sortable list drags. When an order button is set, drags start only from
        // ACTION_DOWN on that button, and the long press is not consumed.
        return this.sortable && orderButtonId < 0 ? this.startDrag() : false;
    }

    /* 順序ボタンを押下時にドラッグ開始するための、順序ボタンのリソースID */
    int orderButtonId = -1;

    /**
     * Starts a drag only when the down x lies between the order button's left and right edges; a
     * down with no visible row under it does nothing.
     */
    void startDragFromOrderButton() {
        this.dragPosition = this.positionOf(this.downEvent);
        final View downView = this.getViewAt(this.dragPosition);
        if (downView != null) {
            final View btn = downView.findViewById(orderButtonId);
            AppLog.logVerboseWithArgs("btn :", btn.getLeft(), btn.getTop(),
                    btn.getRight(), btn.getBottom());
            if (this.downEvent.getX() >= btn.getLeft()
                    && this.downEvent.getX() <= btn.getRight()) {
                this.startDrag();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        /* ドラッグ可能でない場合は特に処理しない */
        if (!this.sortable) {
            return super.onTouchEvent(aEvent);
        }
        /*
         * ドラッグできる場合 最初（ACTION_DOWN）の場所をワークに保存 （ACTION_MOVE） 移動中は移動している
         */
        final float x = aEvent.getX();
        final float y = aEvent.getY();
        AppLog.logVerboseWithArgs("event :", aEvent.getAction(), x, y);
        switch (aEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.saveDownEvent(aEvent);
            // With an order button, the drag starts on the down itself; without one, it waits for
            // onItemLongClick.
            if (orderButtonId >= 0) {
                this.startDragFromOrderButton();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (this.continueDrag(aEvent)) {
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:
            // Only ACTION_UP reports the move; CANCEL and OUTSIDE just remove the snapshot.
            if (this.stopDrag(aEvent,
                    aEvent.getAction() == MotionEvent.ACTION_UP)) {
                return true;
            }
            break;
        }
        // Events not used by a drag reach ListView, so taps, long-press detection and normal
        // scrolling still work.
        return super.onTouchEvent(aEvent);
    }

    /**
     * @param aColor Dragの背景色
     */
    @Override
    public void setBackgroundColor(int aColor) {
        // Does not call super, so only the drag tint changes and the list's own background is
        // untouched.
        this.dragBackgroundColor = aColor;
    }

    public void setDragListener(Resolver aDragListener) {
        this.dragListener = aDragListener;
    }

    public void setOrderBtnId(int aOrderBtnId) {
        this.orderButtonId = aOrderBtnId;
    }

    /**
     * @param aSortable the sortable to set
     */
    public void setSortable(boolean aSortable) {
        this.sortable = aSortable;
    }
}
