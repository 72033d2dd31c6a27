/*
 * Turns a grid into a drag-to-reorder grid. In edit mode, a touch-down on any cell but the last
 * starts a platform drag that carries the cell's position, and the drag listener slides the other
 * cells with short translate animations while the shadow hovers. A slot-to-position table, rebuilt
 * at each drag start, records which original child now sits in each slot, so hit tests on moved
 * children can be mapped back to slots. The move is reported through OnReorderingListener on drop,
 * or at drag end when no drop reached this view. Quick taps, and drags that end where they began,
 * are reported as clicks through DragReorderListener. The last cell is never dragged by touch and
 * never taken as a target slot.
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

public class DragSortShtvuGridView extends GridView {
	private static final boolean DEBUG_LOG = false;

	private static final SparseArray<String> DRAG_EVENT_ACTION =null;

	private static final String TAG = "drag-sort-gridview";
	
	protected OnReorderingListener onReorderingListener;

	protected IntegerArray reorderingPositions;

	private DragReorderListener mDragReorderListener;

	private Animation fadeOutAnimation;

	/**
	 * Slot the dragged item now occupies; it starts as the drag's local state and follows each
	 * reorder made while hovering.
	 */
	protected int lastDraggingPosition;
	/**
	 * True from drag start until a drop reaches this view, so at drag end it tells whether the
	 * drag finished without a drop here.
	 */
	private boolean outGridviewSide=false;
	/**
	 * Last hovered or dropped slot that is not the last cell; it becomes the target when the drop
	 * point is unusable or the drag ends outside.
	 */
	private int outOldPoint=0;
	
	/**
	 * Static, so a touch-down in one grid also throttles every other instance for 500 ms.
	 */
	private static long lastClickTime = 0 ;
	
	/**
	 * Time of the last touch-down; an ACTION_MOVE in edit mode zeroes it, which makes the later
	 * elapsed-time checks fail.
	 */
	private long touchTime=0;
	/**
	 * Milliseconds from touch-down to ACTION_CANCEL, checked at drag end, where under 200 allows a
	 * click.
	 */
	private long timedGone=0;
	/**
	 * Stays true only while the drag has reordered nothing; a drag back to its start cell counts
	 * as a click only then.
	 */
	private boolean clickMyself=true;
	private double touchDownX=0;
	private double touchDownY=0;
	/**
	 * Set in edit mode when touch-down hit the last cell or the space between cells, so a slow
	 * release there still clicks the last cell.
	 */
	private boolean clickLastCell=false;
	/**
	 * Start and drop cells of the current gesture; if they are equal at drag end, the item came
	 * back where it started.
	 */
	private int clickOldCell=-1;
	private int clickNewCell=-1;
	
	/**
	 * Sets the listener that is notified when an item is clicked.
	 */
	public void setDragReorderListener(int actionViewId, DragReorderListener dragReorderListener) {
		mDragReorderListener = dragReorderListener;
	}
	
	public DragSortShtvuGridView(Context context) {
		this(context, null);
	}

	public DragSortShtvuGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public DragSortShtvuGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOnDragListener(dragListener);
	}

	/**
	 * Measuring the height with AT_MOST and a huge bound lets the grid take the full height of all
	 * rows instead of only the space offered; the shift keeps the value clear of the two high bits
	 * MeasureSpec uses for the mode.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	public void setOnReorderingListener(OnReorderingListener listener) {
		onReorderingListener = listener;
	}

	/**
	 * Moves the view in slot fromPosition to slot toPosition and slides every view between them
	 * one slot toward fromPosition. Slots are resolved through reorderingPositions, so this must
	 * run before that table is reordered. For example, from 3 to 1: slot 1 slides to slot 2, slot
	 * 2 slides to slot 3, and the dragged view is laid out at slot 1's rectangle.
	 */
	protected void reorderViews(int fromPosition, int toPosition) {
		if ((fromPosition == toPosition)) {
			return;
		}
		View fromChild = getView(fromPosition );
		View toChild = getView(toPosition );
		Rect toLayout = new Rect();

		if (toPosition < fromPosition) {
			getLayout(toChild, toLayout);

			for (int i = toPosition; i < fromPosition; i++) {
				moveView(i, i + 1);
			}
			
			// The dragged view is placed directly, with no slide.
			fromChild.layout(toLayout.left, toLayout.top,toLayout.right,toLayout.bottom);
		} else {
			getLayout(toChild, toLayout);

			// Dragging forward, for example from 1 to 3: slot 3 slides to slot 2, then slot 2 to
			// slot 1, counting down from the target.
			for (int i = toPosition; i > fromPosition; i--) {
				moveView(i, i - 1);
			}
			
			fromChild.layout(toLayout.left, toLayout.top,toLayout.right, toLayout.bottom);
		}
	}

	/**
	 * Slides the view in slot fromPosition onto slot toPosition's bounds over 150 ms. The fill
	 * flags hold the translated position until the listener lays the view out at the target's left
	 * and top, which are read here.
	 */
	private void moveView(int fromPosition, int toPosition) {
		View from = getView(fromPosition);
		View to = getView(toPosition);
		Rect fromRect = new Rect();
		getLayout(from, fromRect);
		Rect toRect = new Rect();
		getLayout(to, toRect);
		TranslateAnimation translate = new TranslateAnimation(0, toRect.left - fromRect.left, 0, toRect.top- fromRect.top);
		translate.setDuration(150);
		translate.setFillEnabled(true);
		translate.setFillBefore(true);
		translate.setFillAfter(true);
		translate.setAnimationListener(new MoveViewAnimationListener(from,to.getLeft(),to.getTop()));
		from.startAnimation(translate);
	}

	private void getLayout(View view, Rect rect) {
		rect.set(view.getLeft(), view.getTop(), view.getRight(),view.getBottom());
	}

	/**
	 * True from a hover-triggered reorder until a slide animation ends or a drop arrives; hover
	 * events are skipped meanwhile, so no new reorder starts on half-moved views.
	 */
	protected boolean movingChildViews;

	private OnDragListener dragListener = new OnDragListener() {

		@Override @TargetApi(Build.VERSION_CODES.HONEYCOMB) public boolean onDrag(View v, DragEvent event) {

			int action = event.getAction();

            int x = Math.round(event.getX());
            int y = Math.round(event.getY());

			switch (action) {
			
			
			
			case DragEvent.ACTION_DRAG_STARTED:
				
				
                clickMyself=true;
				outGridviewSide=true;
				
				// Each drag starts from the identity mapping, with slot i holding original
				// position i, one entry per adapter item.
				reorderingPositions = new IntegerArray(getAdapter().getCount());
				// Local state is the position passed to startDrag in onTouchEvent; it must be an
				// Integer or this cast fails.
				lastDraggingPosition = (Integer) event.getLocalState();
				if (fadeOutAnimation == null) {
								fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
				}
				if(lastDraggingPosition!=getChildCount()-1){
				    outOldPoint=lastDraggingPosition;
						}
				
				clickOldCell=lastDraggingPosition;
				// A drop back on the start cell sets it again for this drag.
				clickNewCell=-1;
				// The dragged cell fades unless it is the last one.
				if(outOldPoint!=-1 && lastDraggingPosition!=getChildCount()-1){
					getView( lastDraggingPosition ).startAnimation(fadeOutAnimation);
				}

				
				break;

			case DragEvent.ACTION_DRAG_LOCATION: {
				Log.e( "ACTION_DRAG_LOCATION", "ACTION_DRAG_LOCATION"+pointToPosition( x, y )+":"+ (Integer) event.getLocalState() );
				if(!movingChildViews){
					Log.e( "ACTION_DRAG_LOCATION", "A" );
					// pointToPosition hits the child now drawn at the point, which gives its
					// original position, and getValueIndex turns that into its current slot; with
					// table [1,2,0,3], a hit on original 0 means slot 2.
					int pos = pointToPosition( x, y );
					int newPosition;
					if(pos==-1){
						newPosition=-1;
					}
					else{
						newPosition=reorderingPositions.getValueIndex(pos);
					}
					// Only points inside the grid that land on a real cell count; otherwise
					// nothing changes.
					if (x > 0 && y > 0 && x < getWidth() && y < getHeight()&&pos!=-1&&newPosition!=-1) {
						if(newPosition!=getChildCount()-1){
							outOldPoint=newPosition;
						}
						// shift the other cells while the dragged item hovers over a new position
						if(-1 != newPosition && lastDraggingPosition!=newPosition && newPosition!=getChildCount()-1){
							// Views move first and the table second, because reorderViews resolves
							// slots through the old table.
							reorderViews(lastDraggingPosition, newPosition);
							reorderingPositions.reorder(lastDraggingPosition, newPosition);
							lastDraggingPosition = newPosition;
							clickMyself=false;
							movingChildViews = true;
						}
					}
				}
				break;
			}

			case DragEvent.ACTION_DRAG_ENTERED:
				break;

			case DragEvent.ACTION_DRAG_EXITED:
				break;

			case DragEvent.ACTION_DROP:

                int dropPoint;
                Log.e( "ACTION_DROP", "ACTION_DROP"+pointToPosition( x, y )+":"+ (Integer) event.getLocalState() );
				
				outGridviewSide=false;
				
				dropPoint=pointToPosition( x, y );
				int oldPosition;
				int newPosition ;

				// Reset so the next drag's hover events are not skipped.
				movingChildViews = false;

				// A drop on the spacing between cells or on the fixed last cell takes the last
				// hovered slot.
				if (x > 0 && y > 0 && x < getWidth() && y < getHeight()) {
					
	                if(dropPoint==-1||dropPoint==getChildCount()-1){
	                    newPosition=outOldPoint;
	                }
	                else{
	                    newPosition=reorderingPositions.getValueIndex(pointToPosition( x, y ));
	                }
	                
	                if(newPosition!=-1){
	                    if(newPosition!=getChildCount()-1){
	                        outOldPoint=newPosition;
	                        }
	                    // Stops the fade so the dragged cell shows again in its slot.
	                    getView( lastDraggingPosition ).clearAnimation();
	                    Log.e( "ACTION_DROP", "lastDraggingPosition1"+lastDraggingPosition );
	                    if (null != onReorderingListener) {
	                    	oldPosition = (Integer) event.getLocalState();
	                    	// Dropped on its own start cell: this records the drop cell for the
	                    	// click test at drag end.
	                    	if(newPosition==oldPosition&&dropPoint!=-1&&dropPoint!=getChildCount()-1){
	                            clickNewCell=outOldPoint;
	                    	    }
	                    	// A real move reports the start position and final slot and rules out
	                    	// a click.
	                    	if(newPosition != -1 && newPosition!=oldPosition && newPosition != getChildCount()-1){
	                    	    clickMyself=false;
	                    	    onReorderingListener.onReordering(oldPosition, newPosition);
	                        }
	                    	}
	                    
	                    
	                }
					
				}
				
				break;

			case DragEvent.ACTION_DRAG_ENDED:
                Log.e( "ACTION_DRAG_ENDED", "ACTION_DRAG_ENDED"+pointToPosition( x, y )+":"+ (Integer) event.getLocalState() );
				if(outOldPoint!=-1){
				    // A drag counts as a click only when it was dropped on its start cell with no
				    // reorder, touch-down to cancel took under 200 ms, and the app's indexAppEdit
				    // flag is set. A drag from the last cell always clicks it.
				    if((clickNewCell==clickOldCell&&clickMyself&&timedGone<200&&SeuMobileAppliaction.indexAppEdit)||clickOldCell==getChildCount()-1){
				      if(null != mDragReorderListener){
				        mDragReorderListener.onItemClicked(clickOldCell);
				      }
				    }
				    // outGridviewSide is false once a drop arrived here, so this branch covers
				    // drags the drop already handled; the else branch commits drags released
				    // elsewhere.
				    if((x > 0 && y > 0 && x < getWidth() && y < getHeight()) || !outGridviewSide){
				           if(x <= 0 || y <= 0){
				               getView( outOldPoint ).clearAnimation();
				           }
				    }     
                    else{
                    	// dropped outside the grid: commit the last hovered position
                    	Log.e( "ACTION_DROP", "lastDraggingPosition2"+lastDraggingPosition );
                    	getView( outOldPoint ).clearAnimation();
                    	if (null != onReorderingListener) {
                    		oldPosition = (Integer) event.getLocalState();
                    		// Start and last hovered slot must differ, and neither may equal the
                    		// child count.
                    		if(outOldPoint!=-1&&outOldPoint!=oldPosition&&oldPosition!=getChildCount()&&outOldPoint!=getChildCount()){
                    			onReorderingListener.onReordering(oldPosition, outOldPoint);
                    		}
                    	}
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
	 * Maps a slot to the child showing it: the table gives the original position, and subtracting
	 * the first visible position gives the child index. Slots at or past the adapter count get a
	 * new detached View, so callers can lay it out or animate it without touching the grid.
	 */
	private View getView(int reorderingPosition ) {
		View view;
		if(reorderingPosition >= getAdapter().getCount() ){
			view = new View(getContext());
		} else {
			int orgPosition =reorderingPositions.get(reorderingPosition);
			view = getChildAt(orgPosition-getFirstVisiblePosition());
		}
		return view;
	}

	public interface OnReorderingListener {
		public void onReordering(int fromPosition, int toPosition);
	}

	/**
	 * Slot-to-position table: data[slot] is the original adapter position of the view now shown in
	 * that slot.
	 */
	private class IntegerArray {

		private int[] data;

		public IntegerArray(int size) {
			int[] _data = new int[size];
			for (int i = 0; i < size; i++) {
				_data[i] = i;
			}
			data = _data;
		}

		public int get(int i) {
            return data[i];
        }

		/**
		 * Moves the entry at from to index to and shifts the entries between them by one, like
		 * removing and reinserting it. For example, [0,1,2,3] with reorder(0,2) gives [1,2,0,3],
		 * and reorder(3,1) gives [0,3,1,2].
		 */
		public void reorder(int from, int to) {
			if (from == to) {
				return;
			}

			int[] array = data;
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
		 * Linear search for the slot that holds value; returns -1 when no slot does.
		 */
		public int getValueIndex(int value) {

			int[] array = data;
			for (int i = 0, size = array.length; i < size; i++) {
				if (value == array[i]) {
					return i;
				}
			}
			return -1;
		}

		@Override public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			for (int i : data) {
				builder.append(Integer.toString(i)).append(",");
			}
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Commits a slide: at animation end the target is laid out at the stored left and top with its
	 * current size. The animation is then removed so its fill offset is not applied on top of the
	 * new layout, and hover reordering is allowed again.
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
		public void onAnimationEnd(Animation animation) {
			target.layout(newX, newY, newX + target.getWidth(), newY + target.getHeight());
			target.clearAnimation();
			movingChildViews = false;

		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
	    int viewPoint;
	    
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            touchTime = System.currentTimeMillis();
	            touchDownX = event.getX();
	            touchDownY = event.getY();
	            clickLastCell = false;
	            // Recorded on every touch-down as the drag's start cell.
	            clickOldCell=pointToPosition((int) event.getX(), (int) event.getY());
	            if(SeuMobileAppliaction.genAppEdit){
	                //drag
	                viewPoint = pointToPosition((int) event.getX(), (int) event.getY());
	                if(viewPoint==-1||viewPoint==getChildCount()-1){
	                    clickLastCell = true;
	                }
	                else{
	                    // The position travels as local state and is read back in
	                    // ACTION_DRAG_STARTED.
	                    getChildAt(viewPoint).startDrag(null, new View.DragShadowBuilder(getChildAt(viewPoint)), viewPoint, 0);
	                }
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	            // A tap needs total movement under 10 px; for example, 4 px across plus 3 px down
	            // adds to 7.
	            if(Math.abs(touchDownX-event.getX()) + Math.abs(touchDownY-event.getY())<10){
	              // A tap also needs under 200 ms outside edit mode or under 500 ms in it; in edit
	              // mode any move zeroes touchTime, which fails both checks.
	              if((!SeuMobileAppliaction.genAppEdit && System.currentTimeMillis()-touchTime < 200)||(SeuMobileAppliaction.genAppEdit && System.currentTimeMillis()-touchTime < 500)){
	              //click
	                  viewPoint = pointToPosition((int) event.getX(), (int) event.getY());
	                  if(viewPoint!=-1){
	                      if(null != mDragReorderListener){
	                          mDragReorderListener.onItemClicked(viewPoint);
	                      }
	                  }
	              }
	              else{
	                  // A slower release after a touch-down on the last cell or between cells
	                  // still clicks the last cell.
	                  if( clickLastCell ){
	                      if(null != mDragReorderListener){
	                          mDragReorderListener.onItemClicked(getChildCount()-1);
	                      }
	                  }
	              }
	            }
	            break;
	        case MotionEvent.ACTION_MOVE:
	            if(SeuMobileAppliaction.genAppEdit){
	                touchTime = 0 ;
	            }
	            break;
	        case MotionEvent.ACTION_CANCEL:
	            timedGone = System.currentTimeMillis()-touchTime;
	            break;
	        
	    }
		// Always passed on to GridView so its own touch handling still runs.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch-down within 500 ms of the last accepted one is consumed here and reaches no
		// child or listener.
		if (MotionEvent.ACTION_DOWN == ev.getAction() && isFastDoubleClick()) {  
			// 快速点击处理
			return true;
		}  
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Only accepted touches move lastClickTime, so downs at 1000, 1300 and 1600 ms give accept,
	 * reject, accept. A negative gap is accepted.
	 */
	public static boolean isFastDoubleClick() {     
		long time = System.currentTimeMillis();     
		long timeD = time - lastClickTime;     
		if ( 0 <= timeD && timeD <= 500) {         
			return true;     
		} else {         
			lastClickTime = time;         
			return false;     
		}   
	} 
}
