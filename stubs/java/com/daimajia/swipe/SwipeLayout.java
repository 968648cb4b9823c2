// Replacement for daimajia AndroidSwipeLayout's com.daimajia.swipe.SwipeLayout (the registry does
// not serve it), written from the app's caller service/LockScreen: a FrameLayout whose last child
// is the surface. The user drags the surface sideways toward an enabled edge that has a drag view
// (addDrag); let go past half the width it opens and tells the listeners (onOpen), otherwise it
// springs back closed. In PullOut mode the drag view sits beyond its edge and slides in with the
// surface; in LayDown mode it stays under the surface.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final Map<DragEdge, Boolean> swipeEnabled = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge currentEdge;
    private VelocityTracker velocity;
    private float downX, downY;
    private boolean dragging, open;
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        for (DragEdge edge : DragEdge.values()) swipeEnabled.put(edge, true);
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        place();
    }

    /** The view that the surface uncovers when dragged away from edge. */
    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
        currentEdge = edge;
        place();
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Left, enabled);
    }

    public void setRightSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Right, enabled);
    }

    public void setTopSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Top, enabled);
    }

    public void setBottomSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Bottom, enabled);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfSideways(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfSideways(ev);
                if (dragging) {
                    float dx = ev.getX() - downX;
                    offset = (int) (currentEdge == DragEdge.Left ? Math.max(0, Math.min(dx, getWidth()))
                            : Math.max(-getWidth(), Math.min(dx, 0)));
                    place();
                    for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, offset, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocity.computeCurrentVelocity(1000);
                float xvel = velocity.getXVelocity(), yvel = velocity.getYVelocity();
                velocity.recycle();
                velocity = null;
                if (dragging) release(xvel, yvel);
                return true;
        }
        return true;
    }

    /** Starts a drag once the finger has moved sideways past the touch slop toward an enabled edge. */
    private void startDragIfSideways(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        // Once open is set, no further drag starts here, so an opened layout cannot be swiped
        // closed, unlike the library's layout, which can.
        if (dragging || open || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) return;
        // Only Left and Right are ever picked, by the sign of the sideways move, so Top and Bottom
        // drag views never open, unlike the library, which drags toward all four edges.
        DragEdge edge = dx > 0 ? DragEdge.Left : DragEdge.Right;
        if (!swipeEnabled.get(edge) || !dragViews.containsKey(edge)) return;
        currentEdge = edge;
        dragging = true;
        downX = ev.getX();
        getParent().requestDisallowInterceptTouchEvent(true);
        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
    }

    private void release(float xvel, float yvel) {
        dragging = false;
        for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(this, xvel, yvel);
        // The surface jumps straight to fully open or closed, where the library slides it there
        // with an animation.
        if (Math.abs(offset) > getWidth() / 2) {
            offset = currentEdge == DragEdge.Left ? getWidth() : -getWidth();
            open = true;
            place();
            for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, offset, 0);
            for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
        } else {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
            offset = 0;
            place();
            for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, offset, 0);
            for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    /** Moves the surface by the drag offset and the current edge's drag view with it (PullOut). */
    private void place() {
        View surface = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        if (surface != null) surface.setTranslationX(offset);
        View drag = dragViews.get(currentEdge);
        if (drag != null && drag != surface && showMode == ShowMode.PullOut) {
            int beyond = currentEdge == DragEdge.Left ? -drag.getWidth() : currentEdge == DragEdge.Right ? drag.getWidth() : 0;
            drag.setTranslationX(beyond + offset);
        } else if (drag != null && drag != surface) {
            drag.setTranslationX(0);
        }
    }
}
