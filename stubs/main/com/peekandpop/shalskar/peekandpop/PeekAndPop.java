// Stand-in for the PeekAndPop library (com.peekandpop.shalskar:peek-and-pop), which is not served: the members the app calls.
package com.peekandpop.shalskar.peekandpop;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-pressing a registered view shows the peek layout over the activity until the finger lifts;
 * moving the finger over a hold-and-release view of the peek layout holds it, lifting there
 * releases it.
 */
public class PeekAndPop {

    public interface OnGeneralActionListener {
        void onPeek(View longClickView, int position);

        void onPop(View longClickView, int position);
    }

    public interface OnHoldAndReleaseListener {
        void onHold(View view, int position);

        void onLeave(View view, int position);

        void onRelease(View view, int position);
    }

    private final Activity activity;
    private final View peekView;
    private final FrameLayout overlay;
    private final ViewGroup parentViewGroup;
    private final List<Integer> holdAndReleaseIds = new ArrayList<>();
    private OnGeneralActionListener onGeneralActionListener;
    private OnHoldAndReleaseListener onHoldAndReleaseListener;
    private View peekedView;
    private int peekedPosition = -1;
    private View heldView;

    private PeekAndPop(Builder builder) {
        activity = builder.activity;
        parentViewGroup = builder.parentViewGroup;
        overlay = new FrameLayout(activity);
        // blurBackground only chooses between two shades of translucent black here, whereas the
        // library blurs the activity behind the peek view.
        overlay.setBackgroundColor(builder.blurBackground ? Color.argb(200, 0, 0, 0) : Color.argb(120, 0, 0, 0));
        peekView = activity.getLayoutInflater().inflate(builder.peekLayoutId, overlay, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = (int) (24 * activity.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        overlay.addView(peekView, params);
        for (View view : builder.longClickViews) {
            addLongClickView(view, 0);
        }
    }

    public View getPeekView() {
        return peekView;
    }

    public void setOnGeneralActionListener(OnGeneralActionListener listener) {
        onGeneralActionListener = listener;
    }

    public void setOnHoldAndReleaseListener(OnHoldAndReleaseListener listener) {
        onHoldAndReleaseListener = listener;
    }

    public void addHoldAndReleaseView(int id) {
        holdAndReleaseIds.add(id);
    }

    public void addLongClickView(View view, final int position) {
        view.setOnLongClickListener(v -> {
            peek(v, position);
            return true;
        });
        view.setOnTouchListener((v, event) -> {
            if (peekedView != v) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                hold(findHoldView(event.getRawX(), event.getRawY()));
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                View released = findHoldView(event.getRawX(), event.getRawY());
                if (released != null && onHoldAndReleaseListener != null) {
                    onHoldAndReleaseListener.onRelease(released, peekedPosition);
                }
                pop();
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pop();
            }
            return true;
        });
    }

    /**
     * The overlay appears and disappears at once here, whereas the library animates the peek view
     * in and out.
     */
    private void peek(View view, int position) {
        if (peekedView != null) pop();
        peekedView = view;
        peekedPosition = position;
        if (parentViewGroup != null) parentViewGroup.requestDisallowInterceptTouchEvent(true);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (onGeneralActionListener != null) onGeneralActionListener.onPeek(view, position);
    }

    private void pop() {
        View view = peekedView;
        hold(null);
        peekedView = null;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(overlay);
        if (parentViewGroup != null) parentViewGroup.requestDisallowInterceptTouchEvent(false);
        if (view != null && onGeneralActionListener != null) onGeneralActionListener.onPop(view, peekedPosition);
    }

    /** Moves the hold to the given view (or to none), telling the listener about the change. */
    private void hold(View view) {
        if (view == heldView) return;
        if (heldView != null && onHoldAndReleaseListener != null) onHoldAndReleaseListener.onLeave(heldView, peekedPosition);
        heldView = view;
        if (heldView != null && onHoldAndReleaseListener != null) onHoldAndReleaseListener.onHold(heldView, peekedPosition);
    }

    private View findHoldView(float rawX, float rawY) {
        for (int id : holdAndReleaseIds) {
            View view = peekView.findViewById(id);
            if (view == null || view.getVisibility() != View.VISIBLE) continue;
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (rect.contains((int) rawX, (int) rawY)) return view;
        }
        return null;
    }

    public static class Builder {
        private final Activity activity;
        private int peekLayoutId;
        private boolean blurBackground = true;
        private ViewGroup parentViewGroup;
        private final List<View> longClickViews = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder peekLayout(int peekLayoutId) {
            this.peekLayoutId = peekLayoutId;
            return this;
        }

        public Builder blurBackground(boolean blurBackground) {
            this.blurBackground = blurBackground;
            return this;
        }

        public Builder parentViewGroupToDisallowTouchEvents(ViewGroup parentViewGroup) {
            this.parentViewGroup = parentViewGroup;
            return this;
        }

        public Builder longClickViews(View... views) {
            for (View view : views) longClickViews.add(view);
            return this;
        }

        public PeekAndPop build() {
            return new PeekAndPop(this);
        }
    }
}
