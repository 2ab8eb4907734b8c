// Stand-in for the TvRecyclerView library (not served by any registry): a RecyclerView that
// remembers the selected (last focused) position and reports D-pad keys that would leave it.
package com.owen.tvrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TvRecyclerView extends RecyclerView {
    public interface OnInBorderKeyEventListener {
        boolean onInBorderKeyEvent(int direction, View focused);
    }

    private int selectedPosition = 0;
    private OnInBorderKeyEventListener inBorderKeyEventListener;

    public TvRecyclerView(Context context) { this(context, null); }

    public TvRecyclerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public TvRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public int getSelectedPosition() { return selectedPosition; }

    public void setSelectedPosition(int position) { selectedPosition = position; }

    /** Scrolls to a position and makes it the selected one. */
    public void setSelection(int position) {
        selectedPosition = position;
        scrollToPosition(position);
    }

    public void setOnInBorderKeyEventListener(OnInBorderKeyEventListener listener) {
        inBorderKeyEventListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) selectedPosition = position;
        super.requestChildFocus(child, focused);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && inBorderKeyEventListener != null) {
            int direction = directionOf(event.getKeyCode());
            View focused = findFocus();
            if (direction != 0 && focused != null
                    && FocusFinder.getInstance().findNextFocus(this, focused, direction) == null
                    && inBorderKeyEventListener.onInBorderKeyEvent(direction, focused)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private static int directionOf(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return FOCUS_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP: return FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return FOCUS_DOWN;
            default: return 0;
        }
    }

    private LinearLayoutManager linear() {
        LayoutManager lm = getLayoutManager();
        return lm instanceof LinearLayoutManager ? (LinearLayoutManager) lm : null;
    }

    public int getFirstVisiblePosition() {
        LinearLayoutManager lm = linear();
        return lm == null ? 0 : lm.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        LinearLayoutManager lm = linear();
        return lm == null ? 0 : lm.findLastVisibleItemPosition();
    }

    public int getFirstVisibleAndFocusablePosition() {
        LinearLayoutManager lm = linear();
        return lm == null ? -1 : lm.findFirstCompletelyVisibleItemPosition();
    }

    public int getLastVisibleAndFocusablePosition() {
        LinearLayoutManager lm = linear();
        return lm == null ? -1 : lm.findLastCompletelyVisibleItemPosition();
    }
}
