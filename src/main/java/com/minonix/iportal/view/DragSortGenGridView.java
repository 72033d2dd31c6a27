/*
 * Extends GridView so that, while the application-wide genAppEdit flag is set, pressing a cell
 * starts a platform drag, and dragging over other cells slides them aside with short translate
 * animations. reorderingPositions maps each current slot to a cell's original position and is
 * rebuilt at every ACTION_DRAG_STARTED, so that event must be handled before any location or drop
 * event. A drop reports the start and final slots to OnReorderingListener. Taps reach
 * DragReorderListener.onItemClicked; these are either short touches or drags released on their own
 * cell. A static timestamp shared by all instances discards touch-downs that arrive within 500 ms
 * of the last accepted one.
 */
package com.minonix.iportal.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileAppliaction;

/**
 * The GridView supports reordering of its child views by dragging them while
 * app editing is enabled.
 * <p>
 * Item clicks are reported through
 * {@link #setDragReorderListener(int, DragReorderListener)}, since the drag
 * reordering may interrupt a regular item click listener.
 * </p>
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DragSortGenGridView extends GridView {

    /**
     * Fired from ACTION_DROP when the item lands on a different cell inside the grid, or from
     * ACTION_DRAG_ENDED with the last crossed cell when the drop happened outside. Both arguments
     * are slots, and the cells on screen have already been shifted to match.
     */
    public static interface OnReorderingListener {
        /**
         * Called when drag reordering is finished
         * 
         * @param oldPosition
         *            the original position
         * @param newPosition
         *            the final position
         */
        public void onReordering(int oldPosition, int newPosition);
    }

    private static final String TAG = "drag-sort-gridview";
    private static final boolean DEBUG_LOG = false;
    private static final SparseArray<String> DRAG_EVENT_ACTION = null;

    // 连续点击，间隔时长在0-500ms之间的，视之为双击
    private static long lastClickTime = 0;
    /**
     * Receives taps as positions; every call site checks it for null first.
     */
    private DragReorderListener mDragReorderListener;
    /**
     * Indicate whether the drop event happens outside the GridView.
     */
    private boolean outGridviewSide = false;
    /**
     * Slot of the last cell the drag was over; an update is skipped when the slot equals
     * getChildCount(). It is the fallback target for drops between cells or outside the grid, and
     * a value of -1 makes ACTION_DRAG_ENDED stop early.
     */
    private int outOldPoint = 0;
    /**
     * Time of the last ACTION_DOWN. A move in edit mode sets it to zero, so the tap test on
     * ACTION_UP then sees an elapsed time far above its 200 and 500 ms limits.
     */
    private long touchTime = 0;
    /**
     * Time from ACTION_DOWN to ACTION_CANCEL. ACTION_DRAG_ENDED treats a drag as a tap only when
     * this is under 200 ms.
     */
    private long timedGone = 0;
    /**
     * True at each drag start. It is cleared as soon as a drag shifts cells or reports a reorder,
     * so a drag that moved anything is never reported as a tap.
     */
    private boolean clickMyself = true;
    private double touchDownX = 0;
    private double touchDownY = 0;
    /**
     * Set when an edit-mode press lands on no cell. No drag starts then, and ACTION_UP may report
     * the last child instead.
     */
    private boolean clickLastCell = false;
    private int clickOldCell = -1; // 原始位置cell
    private int clickNewCell = -1;// 改变后的cell

    /**
     * The index is the current slot and the value is the cell's original position. It starts as
     * the identity map sized to the adapter count.
     */
    protected IntegerArray reorderingPositions;
    /**
     * Slot the dragged item occupies now. It starts at the drag's local state and follows each
     * reorder.
     */
    protected int lastDraggingPosition;
    protected OnReorderingListener onReorderingListener;
    /**
     * True while shift animations run, which makes ACTION_DRAG_LOCATION ignore further positions.
     * It is cleared by the first MoveViewAnimationListener to finish and by ACTION_DROP.
     */
    protected boolean movingChildViews = false;

    /**
     * Loaded on the first drag and reused to fade the dragged cell while it is held.
     */
    private Animation fadeOutAnimation;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DragSortGenGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The other constructors chain here, so every instance handles drag events through
        // dragListener.
        setOnDragListener(dragListener);
    }

    /**
     * Replaces any earlier tap listener; passing null turns tap reporting off, because each call
     * site checks for it.
     */
    public void setDragReorderListener(int actionViewId, DragReorderListener dragReorderListener) {
        this.mDragReorderListener = dragReorderListener;
    }

    public DragSortGenGridView(Context context) {
        this(context, null);
    }

    public DragSortGenGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
        // size it can carry. Passed with AT_MOST, it lets the grid take the full height of all its
        // rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);//将高度设置为wrap_content
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

    public void setOnReorderingListener(OnReorderingListener listener) {
        this.onReorderingListener = listener;
    }

    /**
     * Reorder child views, animating the reordering, positions are specified in
     * "reorderingPositions"
     * 
     * @param fromPosition
     * @param toPosition
     */
    protected void reorderViews(int fromPosition, int toPosition) {
        // Both positions are slots in the current order; an equal pair needs no animation.
        if (fromPosition == toPosition) {
            return;
        }

        // reorderingPositions must still hold the old order here, because the caller updates it
        // only after this method returns.
        View fromChild = this.getView(fromPosition);
        View toChild = this.getView(toPosition);

        Rect toLayout = new Rect();
        // dragging forward
        if (toPosition < fromPosition) {
            // The target's bounds are read before any move, so the dragged view can later be
            // placed where the target cell stood.
            this.getLayout(toChild, toLayout);
            // Dragging back: each cell from the target slot up to the one before the dragged slot
            // slides one slot later. For example, moving from 4 to 1 shifts slots 1, 2 and 3 into
            // 2, 3 and 4.
            for (int i = toPosition; i < fromPosition; i++) {
                this.moveView(i, i + 1);
            }
            // The dragged view jumps straight into the freed slot without animation.
            fromChild.layout(toLayout.left, toLayout.top, toLayout.right, toLayout.bottom);
        } else {
            this.getLayout(toChild, toLayout);
            // Dragging forward: cells from the target slot down to the one after the dragged slot
            // slide one slot earlier. For example, moving from 1 to 4 shifts slots 4, 3 and 2 into
            // 3, 2 and 1.
            for (int i = toPosition; i > fromPosition; i--) {
                this.moveView(i, i - 1);
            }
            fromChild.layout(toLayout.left, toLayout.top, toLayout.right, toLayout.bottom);
        }
    }

    private void moveView(int fromPosition, int toPosition) {
        View from = this.getView(fromPosition);
        View to = this.getView(toPosition);
        Rect fromRect = new Rect();
        this.getLayout(from, fromRect);
        Rect toRect = new Rect();
        this.getLayout(to, toRect);

        // Translates by the offset between the two cells' layout boxes; the layout itself is not
        // touched until the animation ends.
        Animation translate = new TranslateAnimation(0, toRect.left - fromRect.left, 0, toRect.top
                - fromRect.top);
        translate.setDuration(150);
        translate.setFillEnabled(true);
        translate.setFillBefore(true);
        // Fill-after holds the view at its translated place until MoveViewAnimationListener lays
        // it out again, so it does not jump back to its old cell.
        translate.setFillAfter(true);
        // The target's left and top are read now, before its own animation ends and moves it. Each
        // view therefore heads to where its neighbour stood at the start.
        translate.setAnimationListener(new MoveViewAnimationListener(from, to.getLeft(), to
                .getTop()));
        from.startAnimation(translate);
    }

    private void getLayout(View view, Rect rect) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * 根据位置获取View
     */
    private View getView(int reorderingPosition) {
        // Maps the slot to the original position, then subtracts the first visible position,
        // because getChildAt takes an index among the attached children.
        int orgPosition = reorderingPositions.get(reorderingPosition);
        return getChildAt(orgPosition - getFirstVisiblePosition());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Touch-down state is reset for every gesture, in edit mode or not, so ACTION_UP
            // compares against this press.
            touchTime = System.currentTimeMillis();
            touchDownX = e.getX();
            touchDownY = e.getY();
            clickLastCell = false;
            clickOldCell = this.pointToPosition((int) e.getX(), (int) e.getY());
            // In edit mode, a press on a cell starts the drag at once. Its position becomes the
            // local state that ACTION_DRAG_STARTED and ACTION_DROP read back.
            if (SeuMobileAppliaction.genAppEdit) {
                int viewPoint = this.pointToPosition((int) e.getX(), (int) e.getY());
                if (viewPoint == -1) {
                    clickLastCell = true;
                    break;
                }
                this.getChildAt(viewPoint).startDrag(
                        null,
                        new View.DragShadowBuilder(this.getChildAt(viewPoint)), viewPoint, 0);
            }
            break;
        case MotionEvent.ACTION_UP:
            // A tap must move less than 10 px, counting x and y together.
            if (Math.abs(touchDownX - e.getX()) + Math.abs(touchDownY - e.getY()) < 10) {
                // Normal mode allows 200 ms for a tap and edit mode allows 500 ms. Any edit-mode
                // move sets touchTime to zero, which fails both limits.
                if ((!SeuMobileAppliaction.genAppEdit && System.currentTimeMillis() - touchTime < 200)
                        || (SeuMobileAppliaction.genAppEdit && System.currentTimeMillis()
                                - touchTime < 500)) {
                    int viewPoint = this.pointToPosition((int) e.getX(), (int) e.getY());
                    if (viewPoint != -1) {
                        if (mDragReorderListener != null) {
                            mDragReorderListener.onItemClicked(viewPoint);
                        }
                    }
                } else if (clickLastCell) {
                    if (mDragReorderListener != null) {
                        // When the timing test fails but an edit-mode press began on no cell, the
                        // last attached child is reported.
                        mDragReorderListener.onItemClicked(getChildCount() - 1);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (SeuMobileAppliaction.genAppEdit) {
                touchTime = 0;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // Keeps the press length for the tap check in ACTION_DRAG_ENDED.
            timedGone = System.currentTimeMillis() - touchTime;
        }
        // The base class still receives every action.
        return super.onTouchEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-downs are filtered. Returning true consumes the event, so neither the
        // children nor onTouchEvent see a second press within 500 ms.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isFastDoubleClick()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares against one static timestamp shared by every grid and by any other caller. For
     * example, after a down accepted at 1000 ms, a down at 1400 ms is rejected (gap 400) and one
     * at 1600 ms is accepted (gap 600).
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A negative gap, as after the clock is set back, counts as a fresh press.
        if (timeD >= 0 && timeD <= 500) {
            return true;
        } else {
            // Only accepted presses move the timestamp, so rapid repeated taps are all measured
            // from the first one.
            lastClickTime = time;
            return false;
        }
    }

    /**
     * Returns true for every action, so the view keeps receiving location, drop and end events for
     * the whole drag.
     */
    private View.OnDragListener dragListener = new View.OnDragListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();
            final int x = Math.round(event.getX());
            final int y = Math.round(event.getY());

            /**
             * 通过X、Y坐标确定拖动点落在GridView的哪个单元格上。
             */
            switch (action) {

            case DragEvent.ACTION_DRAG_STARTED:
                clickMyself = true;
                outGridviewSide = true;
                // Rebuilt for each drag, discarding the order the previous drag left in the map.
                reorderingPositions = new IntegerArray(getAdapter().getCount());

                // The local state is the Integer position passed to startDrag in onTouchEvent.
                lastDraggingPosition = (Integer) event.getLocalState();

                if (fadeOutAnimation == null) {
                    fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                }
                // A start slot equal to the child count is not recorded as a target; the same rule
                // applies to every update of outOldPoint.
                if (lastDraggingPosition != getChildCount()) {
                    outOldPoint = lastDraggingPosition;
                }
                clickOldCell = lastDraggingPosition;
                // A drop back on the start cell sets it again for this drag.
                clickNewCell = -1;
                // The fade runs only when outOldPoint holds a real slot and the start position is
                // below the child count.
                if (outOldPoint != -1 && lastDraggingPosition != getChildCount()) {
                    getView(lastDraggingPosition).startAnimation(fadeOutAnimation);
                }
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                Log.e("ACTION_DRAG_LOCATION", "ACTION_DRAG_LOCATION"
                        + pointToPosition(x, y) + ":"
                        + (Integer) event.getLocalState());
                // Positions are ignored while shifts animate, so the mapping and the layout change
                // one step at a time.
                if (!movingChildViews) {
                    Log.e("ACTION_DRAG_LOCATION", "A");
                    int pos = pointToPosition(x, y);
                    // pointToPosition returns the original position of the cell now drawn at that
                    // point, and getValueIndex turns it into that cell's current slot.
                    int newPosition = (pos == -1 ? -1 : reorderingPositions.getValueIndex(pos));
                    // Points on or beyond the edges, or between cells, change nothing.
                    if (x <= 0 || y <= 0 || x >= getWidth() || y >= getHeight() || pos == -1
                            || newPosition == -1) {
                        break;
                    }
                    if (newPosition != getChildCount()) {
                        outOldPoint = newPosition;
                    }
                    // reorderViews reads the old mapping, so it has to run before reorder. For
                    // example, dragging slot 4 onto slot 1 of an identity map gives
                    // [0,4,1,2,3,...] and sets lastDraggingPosition to 1.
                    if (-1 != newPosition && lastDraggingPosition != newPosition) {
                        reorderViews(lastDraggingPosition, newPosition);
                        reorderingPositions.reorder(lastDraggingPosition, newPosition);
                        lastDraggingPosition = newPosition;
                        clickMyself = false;
                        movingChildViews = true;
                    }
                }

                break;
            // if you return false, DRAG_ENDED event won't be sent to this
            // GridView!
            case DragEvent.ACTION_DRAG_ENTERED:
                break;

            // if you return false, DRAG_ENDED event won't be sent to this
            // GridView!
            case DragEvent.ACTION_DRAG_EXITED:
                break;

            /**
             * 放下时清除拖动项的动画，并通知位置变化。
             */
            case DragEvent.ACTION_DROP: {
                Log.e("ACTION_DROP", "ACTION_DROP"
                        + pointToPosition(x, y) + ":"
                        + (Integer) event.getLocalState());
                // Clearing this tells ACTION_DRAG_ENDED that the drop landed in this grid, so it
                // does not report the reorder a second time.
                outGridviewSide = false;
                int pos = pointToPosition(x, y);
                // Also released here in case no shift animation has finished.
                movingChildViews = false;
                // A drop on or past the edge leaves the reorder unreported here.
                if (x <= 0 || y <= 0 || x >= getWidth() || y >= getHeight()) {
                    break;
                }
                // A drop on the spacing between cells takes the last cell the drag crossed.
                int newPosition = (pos == -1 ? outOldPoint : reorderingPositions.getValueIndex(pos));
                if (newPosition == -1) {
                    break;
                }
                if (newPosition != getChildCount()) {
                    outOldPoint = newPosition;
                }

                // Removes the fade from the dragged item, which now sits in slot
                // lastDraggingPosition.
                getView(lastDraggingPosition).clearAnimation();
                Log.e("ACTION_DROP", "lastDraggingPosition1" + lastDraggingPosition);
                if (onReorderingListener != null) {
                    int oldP = (Integer) event.getLocalState();
                    // A drop back on the starting cell is recorded, so ACTION_DRAG_ENDED can treat
                    // the drag as a tap.
                    if (newPosition == oldP && pos != -1) {
                        clickNewCell = outOldPoint;
                    }
                    // No report when the slot is unchanged or equals the child count.
                    if (newPosition == -1 || newPosition == oldP || newPosition == getChildCount()) {
                        break;
                    }
                    // Cleared first, so ACTION_DRAG_ENDED does not also report this drag as a tap.
                    clickMyself = false;
                    onReorderingListener.onReordering(oldP, newPosition);
                }
            }
                break;

            /**
             * 停止拖动，清除动画
             */
            case DragEvent.ACTION_DRAG_ENDED: {
                Log.e("ACTION_DRAG_ENDED", "ACTION_DRAG_ENDED"
                        + pointToPosition(x, y) + ":"
                        + (Integer) event.getLocalState());
                // -1 means no start cell or crossed cell was recorded for this drag.
                if (outOldPoint == -1) {
                    break;
                }

                // && binds tighter than ||. The tap fires when the item went back to its start
                // with no shift, the press lasted under 200 ms and edit mode is on, or when the
                // drag began at the child-count position. Either way, a listener must be set.
                if ((clickNewCell == clickOldCell && clickMyself && timedGone < 200
                        && SeuMobileAppliaction.genAppEdit || clickOldCell == getChildCount())
                        && mDragReorderListener != null) {
                    mDragReorderListener.onItemClicked(clickOldCell);
                }
                // When the end point lies inside the grid, or a drop arrived inside it, nothing
                // more is reported. The fade is cleared here only when an end coordinate is zero
                // or negative.
                if ((x > 0 && y > 0 && x < getWidth() && y < getHeight())
                        || !outGridviewSide) {
                    if (x > 0 && y > 0) {
                        break;
                    }
                    getView(outOldPoint).clearAnimation();
                    break;
                }
                Log.e("ACTION_DROP", "lastDraggingPosition2" + lastDraggingPosition);
                // Otherwise the drop happened outside. The cells were already shifted during the
                // drag, so outOldPoint is the dragged item's slot; its fade is removed before the
                // reorder is reported.
                getView(outOldPoint).clearAnimation();
                if (onReorderingListener != null) {
                    int oldP = (Integer) event.getLocalState();
                    // Skipped when nothing moved, or when either end is the child-count position.
                    if (outOldPoint == -1 || outOldPoint == oldP
                            || oldP == getChildCount()
                            || outOldPoint == getChildCount()) {
                        break;
                    }
                    onReorderingListener.onReordering(oldP, outOldPoint);
                }
            }
                break;

            default:
                break;
            }
            return true;
        }
    };

    /**
     * Finishes one cell's slide by making its translated position its real layout.
     */
    private class MoveViewAnimationListener implements Animation.AnimationListener {
        private View target;
        private int newX;
        private int newY;

        public MoveViewAnimationListener(View target, int newX, int newY) {
            this.target = target;
            this.newX = newX;
            this.newY = newY;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Keeps the view's size and moves its box to the target's old top-left corner.
            target.layout(newX, newY, newX + target.getWidth(), newY + target.getHeight());
            // Clearing the fill-after translation stops it from adding to the new layout and
            // doubling the offset.
            target.clearAnimation();
            // Several slides run at once with the same duration, and the first one to end lets
            // ACTION_DRAG_LOCATION act again.
            movingChildViews = false;
        }

    }

    /**
     * Slot-to-original-position map for one drag: the index is the slot shown on screen, and the
     * value is the cell's position when the drag began.
     */
    private class IntegerArray {
        private int[] data;

        public IntegerArray(int size) {
            int[] _data = new int[size];
            for (int i = 0; i < size; i++) {
                _data[i] = i;
            }
            this.data = _data;
        }

        public int get(int position) {
            return data[position];
        }

        /**
         * Moves one entry as a remove followed by an insert, shifting the values between. For
         * example, [0,1,2,3] becomes [1,2,0,3] with reorder(0,2) and [0,3,1,2] with reorder(3,1).
         */
        public void reorder(int from, int to) {
            if (from == to) {
                return;
            }

            int[] array = this.data;
            if (from < to) {
                int fromValue = array[from];
                for (int i = from; i < to; i++) {
                    array[i] = array[i + 1];
                }
                array[to] = fromValue;
            } else {
                int fromValue = array[from];
                for (int i = from; i > to; i--) {
                    array[i] = array[i - 1];
                }
                array[to] = fromValue;
            }
        }

        /**
         * Linear search for the slot that holds an original position. It returns -1 when the value
         * is absent, such as a position not smaller than the size.
         */
        public int getValueIndex(int value) {
            int[] array = this.data;
            int size = array.length;
            for (int i = 0; i < size; i++) {
                if (value == array[i]) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public String toString() {
            // Lists every value followed by a comma, e.g. [0,1,2,] for three entries.
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            int[] array = this.data;
            int size = array.length;
            for (int i = 0; i < size; i++) {
                builder.append(Integer.toString(array[i])).append(",");
            }
            builder.append("]");
            return builder.toString();
        }
    }
}
