/*
 * Lays out a full-size center view with up to four menu panels parked just outside its edges,
 * picked by each child's LayoutParams.position (0 center, 1 left, 2 right, 3 bottom, 4 top), and
 * slides a panel into view by animating its translation, optionally moving the center view by the
 * same amount. onMeasure records which child plays each role, onLayout parks the panels, and
 * openMenu toggles a panel between its parked and shown offset on the main thread. The nested
 * OpenMenuListener turns GestureDetector down, scroll and fling callbacks into direct dragging of
 * one panel and into animated toggles. It shares the per-gesture fields position, moveView,
 * aDeltaCoef, isMove and isLock with onInterceptTouchEvent. The four mIsOpen flags record which
 * panel is shown; openMenu flips them, and the fling handler presets them before calling it to
 * choose the direction.
 */
package mobi.evvato.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import mobi.evvato.App;
import mobi.evvato.R;

public class ExtendedLayout extends ViewGroup {
    public static String TAG = ">>> ExtendedLayout2";
    /**
     * Role of the panel grabbed by the current gesture, copied from its LayoutParams.position in
     * onDown; -1 means no panel was grabbed.
     */
    private int position = -1;
    private boolean isAnimating = false;
    /**
     * Scale from finger coordinate to panel translation during a drag. It stays 1 except when a
     * gesture starts on an already open panel. Then it is set so the panel stays fully shown under
     * the finger and closes in proportion as the finger moves toward the edge.
     */
    private double aDeltaCoef = 1;
    /**
     * Set in onScroll once horizontal travel passes 100 px without a vertical lock;
     * onInterceptTouchEvent returns it, so from then on this layout takes the touch stream from
     * its children.
     */
    private boolean isMove;
    /**
     * Set in onScroll when vertical travel passes 70 px before a horizontal move was recognised;
     * it blocks isMove for the rest of the gesture and the right-panel drag.
     */
    private boolean isLock;
    private ObjectAnimator oaLeft;
    private ObjectAnimator oaRight;
    private ObjectAnimator oaCenter;
    private ObjectAnimator oaTop;
    private ObjectAnimator oaBottom;
    /**
     * Child references filled by onMeasure from the children's positions; they stay null until the
     * first measure pass, and openLeft, closeleft and the isMoveCenter animations depend on them.
     */
    private View mCenterView;
    private View mLeftMenu;
    private View mRightMenu;
    private View mTopMenu;
    private View mBottomMenu;
    /**
     * Default display size read once in the constructor; onMeasure starts its desired size from
     * these values rather than from the measure specs.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Fling velocity divided by the platform's maximum fling velocity, so a threshold of 0.1 means
     * 10 percent of the fastest fling.
     */
    private float velocityPercentX;
    private float velocityPercentY;
    /**
     * When false, onInterceptTouchEvent never intercepts.
     */
    private boolean isUsingGesture;
    /**
     * Lets onFling act with no grabbed panel, choosing which panel to open or close from the fling
     * direction alone.
     */
    private boolean isGlobalGesture;
    /**
     * Open state per panel; openMenu inverts the relevant flag each time it starts an animation,
     * so a flag and its panel's target offset stay paired.
     */
    private boolean mIsOpenLeftMenu;
    private boolean mIsOpenRightMenu;
    private boolean mIsOpenTopMenu;
    private boolean mIsOpenBottomMenu;
    /**
     * One listener shared by every menu animator, so the first of several overlapping menu
     * animations to end or cancel clears isAnimating; the center animators get no listener.
     */
    private Animator.AnimatorListener alMenu;


    public ExtendedLayout(Context context) {
        this(context, null);
    }

    public ExtendedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtendedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Display size is taken at construction and not refreshed, so a later change of display
        // size is not seen by onMeasure.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplayWidth = size.x;
        mDisplayHeight = size.y;
        mIsOpenBottomMenu = false;
        mIsOpenTopMenu = false;
        mIsOpenRightMenu = false;
        mIsOpenLeftMenu = false;
        // Long press is turned off and no double-tap listener is set, so the listener only
        // receives down, scroll and fling. The detector is handed out through getGesture, and its
        // callbacks run for the events passed to its onTouchEvent.
        gesture = new GestureDetector(context, new OpenMenuListener());
        gesture.setIsLongpressEnabled(false);
        gesture.setOnDoubleTapListener(null);
        velocityPercentX = 0.0f;
        velocityPercentY = 0.0f;
        isUsingGesture = true;
        isGlobalGesture = false;
        alMenu = new AnimationListener();
        // A ViewGroup skips its own drawing by default; this turns drawing back on for the layout.
        setWillNotDraw(false);
    }

    /**
     * Created in the constructor and replaceable through setGesture; onInterceptTouchEvent treats
     * null as gestures off.
     */
    private GestureDetector gesture;

    private View moveView;

    /**
     * Measures each visible child with the layout's own specs and remembers it under its role; the
     * desired size is the display size plus the widths of side panels and heights of top and
     * bottom panels. Example: display 1080 wide with 300 px left and right panels asks for 1680,
     * which resolveSizeAndState cuts to 1080 under an exact 1080 spec. When two children share a
     * role, the later one in child order is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        int maxWidth = mDisplayWidth;
        int maxHeight = mDisplayHeight;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // The cast relies on checkLayoutParams, which admits only this class's
                // LayoutParams.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                switch (lp.position) {
                    case 0:
                        mCenterView = child;
                        break;
                    case 1:
                        maxWidth += child.getMeasuredWidth();
                        mLeftMenu = child;
                        break;
                    case 2:
                        maxWidth += child.getMeasuredWidth();
                        mRightMenu = child;
                        break;
                    case 3:
                        maxHeight += child.getMeasuredHeight();
                        mBottomMenu = child;
                        break;
                    case 4:
                        maxHeight += child.getMeasuredHeight();
                        mTopMenu = child;
                        // The top panel is made invisible while closed, not GONE, so onLayout
                        // still places it and openMenu can animate it; openMenu switches the same
                        // visibility when it toggles.
                        if (!mIsOpenTopMenu) {
                            mTopMenu.setVisibility(View.INVISIBLE);
                        } else {
                            mTopMenu.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    /**
     * Toggles the panel with the given view id using a 300 ms animation; returns false when no
     * such view is found.
     */
    public boolean openMenu(int id) {
        return openMenu(id, 300);
    }

    private boolean openMenu(final int id, final int time) {
        final View v = findViewById(id);
        return v != null && openMenu(v, time);
    }

    /**
     * Toggles one panel: an open panel animates back to translation 0, a closed one animates by
     * its full measured size toward the inside (left +width, right -width, bottom -height, top
     * +height). Works only on the main thread and returns false elsewhere or for a view whose role
     * is not 1 to 4. The view must carry this class's LayoutParams, and isMoveCenter needs
     * mCenterView set by a measure pass. Example: a 300 px left panel closed goes to translationX
     * 300 and its flag becomes true.
     */
    public boolean openMenu(View v, int time) {
        boolean result = false;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            result = true;
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            switch (lp.position) {
                case 1:
                    // For side panels a running animation is cancelled and replaced, so a second
                    // call mid-animation reverses direction at once.
                    if (oaLeft != null && oaLeft.isRunning()) {
                        oaLeft.cancel();
                    }
                    if (mIsOpenLeftMenu) {
                        oaLeft = ObjectAnimator.ofFloat(v, "translationX", 0);
                        oaLeft.addListener(alMenu);
                        oaLeft.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationX", 0);
                            oaCenter.setDuration(time).start();
                        }
                        mIsOpenLeftMenu = false;
                    } else {
                        // Closed left panel: its measured width is exactly the distance from its
                        // parked spot left of the center to the center's left edge.
                        oaLeft = ObjectAnimator.ofFloat(v, "translationX", v.getMeasuredWidth());
                        oaLeft.addListener(alMenu);
                        oaLeft.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationX", v.getMeasuredWidth());
                            oaCenter.setDuration(time).start();
                        }
                        mIsOpenLeftMenu = true;
                    }
                    break;
                case 2:
                    if (oaRight != null && oaRight.isRunning()) {
                        oaRight.cancel();
                    }
                    if (mIsOpenRightMenu) {
                        oaRight = ObjectAnimator.ofFloat(v, "translationX", 0);
                        oaRight.addListener(alMenu);
                        oaRight.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationX", 0);
                            oaCenter.setDuration(time).start();
                        }
                    } else {
                        oaRight = ObjectAnimator.ofFloat(v, "translationX", -v.getMeasuredWidth());
                        oaRight.addListener(alMenu);
                        oaRight.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationX", -v.getMeasuredWidth());
                            oaCenter.setDuration(time).start();
                        }
                    }
                    // Unlike the left case, the right flag is flipped after both branches; the
                    // effect is the same inversion.
                    mIsOpenRightMenu = !mIsOpenRightMenu;
                    break;
                case 3:
                    // For bottom and top panels a call made while their animation runs does
                    // nothing and leaves the flag unchanged, yet still returns true.
                    if (oaBottom != null && oaBottom.isRunning()) {
                        break;
                    }
                    if (mIsOpenBottomMenu) {
                        oaBottom = ObjectAnimator.ofFloat(v, "translationY", 0);
                        oaBottom.addListener(alMenu);
                        oaBottom.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationY", 0);
                            oaCenter.setDuration(time).start();
                        }
                    } else {
                        oaBottom = ObjectAnimator.ofFloat(v, "translationY", -v.getMeasuredHeight());
                        oaBottom.addListener(alMenu);
                        oaBottom.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationY", -v.getMeasuredHeight());
                            oaCenter.setDuration(time).start();
                        }
                    }

                    mIsOpenBottomMenu = !mIsOpenBottomMenu;
                    break;
                case 4:
                    if (oaTop != null && oaTop.isRunning()) {
                        break;
                    }
                    if (mIsOpenTopMenu) {
                        oaTop = ObjectAnimator.ofFloat(v, "translationY", 0);
                        oaTop.addListener(alMenu);
                        oaTop.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationY", 0);
                            oaCenter.setDuration(time).start();
                        }
                    } else {
                        oaTop = ObjectAnimator.ofFloat(v, "translationY", v.getMeasuredHeight());
                        oaTop.addListener(alMenu);
                        oaTop.setDuration(time).start();
                        if (lp.isMoveCenter) {
                            oaCenter = ObjectAnimator.ofFloat(mCenterView, "translationY", v.getMeasuredHeight());
                            oaCenter.setDuration(time).start();
                        }
                    }
                    // The top panel is shown before it slides in and hidden as soon as it starts
                    // sliding out, in step with onMeasure's visibility rule.
                    mIsOpenTopMenu = !mIsOpenTopMenu;
                    if (mIsOpenTopMenu) {
                        mTopMenu.setVisibility(View.VISIBLE);
                    } else {
                        mTopMenu.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Role 0 (the center) or any unknown role is not a panel, so nothing animates.
                default:
                    result = false;
            }
        }
        return result;
    }

    /**
     * Parks each panel against the outside of the box given to onLayout: left ends at l, right
     * starts at r, top ends at t, bottom starts at b, each with its measured size. The openMenu
     * offsets are measured from these parked spots. Each placed child is made clickable. The two
     * exception types caught here are passed to App.track instead of being thrown.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            if (mCenterView != null && mCenterView.getVisibility() != View.GONE) {
                mCenterView.layout(l, t, r, b);
                mCenterView.setClickable(true);
            }
            if (mLeftMenu != null && mLeftMenu.getVisibility() != GONE) {
                mLeftMenu.layout(l - mLeftMenu.getMeasuredWidth(), t, l, b);
                mLeftMenu.setClickable(true);
            }
            if (mRightMenu != null && mRightMenu.getVisibility() != GONE) {
                mRightMenu.layout(r, t, r + mRightMenu.getMeasuredWidth(), b);
                mRightMenu.setClickable(true);
            }
            if (mTopMenu != null && mTopMenu.getVisibility() != GONE) {
                mTopMenu.layout(l, t - mTopMenu.getMeasuredHeight(), r, t);
                mTopMenu.setClickable(true);
            }
            if (mBottomMenu != null && mBottomMenu.getVisibility() != GONE) {
                mBottomMenu.layout(l, b, r, b + mBottomMenu.getMeasuredHeight());
                mBottomMenu.setClickable(true);
            }
        } catch (IndexOutOfBoundsException | IllegalStateException e) {
            App.track(e);
        }
    }

    /**
     * Children still receive the event through super, but the layout reports every event as
     * handled, so its parent keeps sending the rest of each gesture here whatever the children
     * return.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Returns false when the detector is missing or turned off; otherwise returns isMove whatever
     * the action. Taps and vertical scrolls therefore stay with the children until onScroll
     * recognises a horizontal drag, after which the layout takes the stream.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean result = false;
        if (!mIsOpenRightMenu && !mIsOpenBottomMenu && !mIsOpenTopMenu && !mIsOpenLeftMenu) {
            result = false;
        }
        if (gesture != null && isUsingGesture){
            if (ev.getAction() == MotionEvent.ACTION_DOWN && moveView != null && position != -1) {
                return isMove;
            }

            return isMove;
        }
        return result;
    }

    /**
     * Goes through the toggling openMenu, so on an already open left panel this closes it; it
     * requires mLeftMenu from a measure pass.
     */
    public void openLeft() {
        openMenu(mLeftMenu, 300);
    }

    /**
     * Toggles only when the left panel is open, so this call can only close it.
     */
    public void closeleft() {
        if (mIsOpenLeftMenu)
            openMenu(mLeftMenu, 300);
    }

    /**
     * Gesture callbacks: onDown picks the panel to drag and resets per-gesture state, onScroll
     * moves that panel with the finger, and onFling ends the gesture by starting an animated
     * toggle.
     */
    private class OpenMenuListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            final int count = getChildCount();
            // Per-gesture state is cleared on every down, so state from an earlier gesture never
            // leaks into onScroll or onFling.
            position = -1;
            moveView = null;
            isMove = false;
            isLock = false;
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                if (lp.position == 0) {
                    continue;
                }
                // Left panel is grabbed when the touch is within lp.offset of its current right
                // edge (X plus width), or anywhere while it is open. Children are checked in
                // order, and the first panel that matches wins.
                if ((Math.abs(v.getX() + v.getRight() - v.getLeft() - e.getX()) < lp.offset || mIsOpenLeftMenu) && lp.position == 1) {
                    position = lp.position;
                    moveView = v;
                    if (oaLeft != null && oaLeft.isRunning()) {
                        oaLeft.cancel();
                    }
                    try {
                        // Coefficient example: an open 300 px left panel touched at x 150 gives 2,
                        // so the drag maps x 150 to translation 300 (fully open) and x 75 to 150.
                        // A closed panel, or a touch farther out than its width, keeps 1.
                        aDeltaCoef = ((double) v.getMeasuredWidth() / e.getX());
                        if (aDeltaCoef < 1 || !mIsOpenLeftMenu){
                            aDeltaCoef = 1;
                        }
                    } catch (ArithmeticException ex) {
                        aDeltaCoef = 1;
                    }
                    break;

                } else if ((Math.abs(v.getX() - e.getX()) < lp.offset || mIsOpenRightMenu) && lp.position == 2) {
                    // Right panel is grabbed near its current left edge or anywhere while open;
                    // its coefficient uses the touch distance from the layout's right edge.
                    position = lp.position;
                    moveView = v;
                    if (lp.position == 2) {
                        if (oaRight != null && oaRight.isRunning()) {
                            oaRight.cancel();
                        }
                    }
                    try {
                        aDeltaCoef = ((double) v.getMeasuredWidth() / (getMeasuredWidth() - e.getX()));
                        if (aDeltaCoef < 1 || !mIsOpenRightMenu){
                            aDeltaCoef = 1;
                        }
                    } catch (ArithmeticException ex) {
                        aDeltaCoef = 1;
                    }

                    break;
                } else if ((Math.abs(v.getY() - e.getY()) < lp.offset || mIsOpenBottomMenu) && lp.position == 3) {
                    // Bottom panel is grabbed near its current top edge or anywhere while open;
                    // the coefficient uses the distance from the layout's bottom edge.
                    position = lp.position;
                    moveView = v;
                    if (lp.position == 3) {
                        if (oaBottom != null && oaBottom.isRunning()) {
                            oaBottom.cancel();
                        }
                    }
                    try {
                        aDeltaCoef = ((double) v.getMeasuredHeight() / (getMeasuredHeight() - e.getY()));
                        if (aDeltaCoef < 1 || !mIsOpenBottomMenu) {
                            aDeltaCoef = 1;
                        }
                    } catch (ArithmeticException ex) {
                        aDeltaCoef = 1;
                    }
                    break;
                } else if ((Math.abs(v.getY() + v.getMeasuredHeight() - e.getY()) < lp.offset || mIsOpenTopMenu) && lp.position == 4) {
                    // Top panel is grabbed near its current bottom edge (Y plus height) or
                    // anywhere while open; the coefficient uses the touch's distance from the top.
                    position = lp.position;
                    moveView = v;
                    if (lp.position == 4) {
                        if (oaTop != null && oaTop.isRunning()) {
                            oaTop.cancel();
                        }
                    }
                    try {
                        aDeltaCoef = ((double) v.getMeasuredHeight() / e.getY());
                        if (aDeltaCoef < 1 || !mIsOpenTopMenu){
                            aDeltaCoef = 1;
                        }
                    } catch (ArithmeticException ex) {
                        aDeltaCoef = 1;
                    }
                    break;
                }
            }
            // While any panel is open only that panel may be grabbed; a grab of another panel is
            // dropped, so two panels are never open at once through dragging.
            if ((mIsOpenRightMenu && position != 2) || (mIsOpenLeftMenu && position !=1) || (mIsOpenBottomMenu && position !=3) || mIsOpenTopMenu && position !=4){
                moveView = null;
                position = -1;
            }
            // True tells the detector the down was taken, which it needs before it reports scroll
            // and fling for this gesture.
            return moveView != null;
        }


        /**
         * Moves the grabbed panel with the finger, clamped to fully open. Each case clamps when
         * the finger passes the open limit, does nothing past the parked edge apart from resetting
         * the coefficient, and otherwise sets the translation from the finger position. Any call
         * with a grabbed panel marks isAnimating. Returns true even with no grabbed panel.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (moveView != null) {
                // Travel is measured from the down event, so the lock and move decisions are based
                // on total displacement, not on the latest step.
                if (Math.abs(e2.getY(0) - e1.getY(0)) > 70 && !isMove) {
                    isLock = true;
                }
                if (Math.abs(e2.getX(0) - e1.getX(0)) > 100 && !isLock) {
                    isMove = true;
                }
                LayoutParams lp = (LayoutParams) moveView.getLayoutParams();
                switch (lp.position) {
                    case 1:
                        // The left case moves the panel whatever isMove and isLock are. Example: a
                        // closed 300 px left panel with coefficient 1 and the finger at x 120 gets
                        // translationX 120, so 120 px of it show.
                        if (e2.getX() > moveView.getRight() + moveView.getMeasuredWidth() ||
                                (e2.getX() *aDeltaCoef) > moveView.getMeasuredWidth()) {
                            // Clamped to fully open; the coefficient is recomputed from the
                            // current finger position so the next step continues from here without
                            // a jump.
                            moveView.setX(moveView.getLeft() + moveView.getMeasuredWidth());
                            aDeltaCoef = ((double) moveView.getMeasuredWidth() / e2.getX());
                            if (aDeltaCoef < 1 || !mIsOpenLeftMenu){
                                aDeltaCoef = 1;
                            }
                        } else if (e2.getX() <= moveView.getRight() ) {
                            aDeltaCoef = 1;
                        }   else {
                            moveView.setTranslationX((float)(e2.getX() * aDeltaCoef));
                        }
                        break;
                    case 2:
                        // Right panel translation is the negative distance of the finger left of
                        // the parked edge. Example: parked edge 1080, finger at 900, coefficient 1
                        // gives -180. It moves only after isMove is set and while no vertical lock
                        // holds.
                        if (e2.getX() < (moveView.getLeft() - moveView.getMeasuredWidth()) ||
                         (Math.abs(e2.getX()  - moveView.getLeft()) *aDeltaCoef) > (moveView.getMeasuredWidth())) {
                            moveView.setX(moveView.getLeft() - moveView.getMeasuredWidth());
                            aDeltaCoef = ((double) moveView.getMeasuredWidth() / (getMeasuredWidth() - e2.getX()));
                            if (aDeltaCoef < 1 || !mIsOpenRightMenu) {
                                aDeltaCoef = 1;
                            }
                        } else if (e2.getX() >= moveView.getLeft() ){
                            aDeltaCoef = 1;
                        } else {
                            if (isMove) {
                                if (!isLock) {
                                    moveView.setTranslationX((float)((e2.getX() - moveView.getLeft()) *aDeltaCoef));
                                }
                            }
                        }
                        break;
                    // Bottom panel follows the finger's distance above the parked top edge, scaled
                    // by the coefficient and clamped to fully open; the coefficient is not
                    // recomputed on clamping.
                    case 3:
                        if (e2.getY() < (moveView.getTop() - moveView.getMeasuredHeight()) ||
                                (Math.abs(e2.getY()  - moveView.getTop()) *aDeltaCoef) > (moveView.getMeasuredHeight())) {
                            moveView.setY(moveView.getTop() - moveView.getMeasuredHeight());
                        } else if (e2.getY() >= moveView.getTop() ) {
                            aDeltaCoef = 1;
                        }   else {
                            moveView.setTranslationY((float)((e2.getY() - moveView.getTop()) *aDeltaCoef));
                        }
                        break;
                    // Top panel clamps to fully open when the scaled finger Y passes its height;
                    // otherwise translationY takes the raw finger Y without the coefficient.
                    case 4:
                        if (e2.getY() > moveView.getBottom() + moveView.getMeasuredHeight() ||
                                (e2.getY() *aDeltaCoef) > moveView.getMeasuredHeight()) {
                            moveView.setY(moveView.getTop() + moveView.getMeasuredHeight());
                        } else if (e2.getY() <= moveView.getBottom() ) {
                            aDeltaCoef = 1;
                        }   else {
                            moveView.setTranslationY(e2.getY());
                        }
                        break;
                }
                isAnimating = true;
            }
            return true;
        }

        /**
         * Ends a gesture by picking a toggle direction from the fling velocity. Directions below
         * 10 percent of the maximum velocity leave the panels as dragged, and the method returns
         * false. Animation time in ms is a pixel distance divided by the fling speed in px/s,
         * times 1000. Example: 300 px at 3000 px/s gives 100 ms.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            aDeltaCoef = 1;
            float mMaxVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
            velocityPercentY = velocityY / mMaxVelocity;
            velocityPercentX = velocityX / mMaxVelocity;
            final int count = getChildCount();
            if (isGlobalGesture || moveView != null) {
                if (moveView != null) {
                    LayoutParams lp = (LayoutParams) moveView.getLayoutParams();
                    // The flag is preset to the opposite of the wanted result because openMenu
                    // inverts it: for the left panel a rightward fling clears it so the toggle
                    // opens, and a leftward fling sets it so the toggle closes.
                    if (lp.position == 1) {
                        if (velocityPercentX > 0.1) {
                            mIsOpenLeftMenu = false;
                            int time = (int) Math.abs(((moveView.getRight() * 2 - moveView.getLeft() - moveView.getX()) / velocityX) * 1000);
                            openMenu(moveView, time);
                            return true;
                        } else if (velocityPercentX < -0.1) {
                            mIsOpenLeftMenu = true;
                            int time = (int) Math.abs(((moveView.getX() - moveView.getLeft()) / velocityX) * 1000);
                            openMenu(moveView, time);
                            return true;
                        }
                    } else if (lp.position == 2) {
                        // Right panel: a rightward fling presets open so the toggle closes it; a
                        // leftward fling presets closed so it opens.
                        if (velocityPercentX > 0.1) {
                            mIsOpenRightMenu = true;
                            int time = (int) Math.abs(((moveView.getLeft() - moveView.getX()) / velocityX) * 1000);
                            openMenu(moveView, time);
                            return true;
                        } else if (velocityPercentX < -0.1) {
                            mIsOpenRightMenu = false;
                            int time = (int) Math.abs(((moveView.getRight() + moveView.getX() - moveView.getLeft() * 2) / velocityX) * 1000);
                            openMenu(moveView, time);
                            return true;
                        }
                    } else if (lp.position == 3) {
                        // Bottom panel: a downward fling closes it, an upward fling opens it.
                        if (velocityPercentY > 0.1) {
                            mIsOpenBottomMenu = true;
                            int time = (int) Math.abs(((moveView.getTop() - moveView.getY()) / velocityY) * 1000);
                            openMenu(moveView, time);
                            return true;
                        } else if (velocityPercentY < -0.1) {
                            mIsOpenBottomMenu = false;
                            int time = (int) Math.abs(((moveView.getTop() + moveView.getY() - moveView.getTop() * 2) / velocityY) * 1000);
                            openMenu(moveView, time);
                            return true;
                        }
                    }  else if (lp.position == 4) {
                        // Top panel: a downward fling opens it, an upward fling closes it.
                        if (velocityPercentY > 0.1) {
                            mIsOpenTopMenu = false;
                            int time = (int) Math.abs(((moveView.getBottom() * 2 - moveView.getTop() - moveView.getY()) / velocityY) * 1000);
                            openMenu(moveView, time);
                            return true;
                        } else if (velocityPercentY < -0.1) {
                            mIsOpenTopMenu = true;
                            int time = (int) Math.abs(((moveView.getY() - moveView.getTop()) / velocityY) * 1000);
                            openMenu(moveView, time);
                            return true;
                        }
                    } else {
                        // A grabbed child whose role is outside 1 to 4 ends the fling as handled
                        // without animating.
                        return true;
                    }
                    // A grabbed panel with a slow fling is reported as not handled and stays where
                    // the drag left it.
                    return false;
                }
                // With no grabbed panel, reached only when isGlobalGesture is on, the dominant
                // axis picks the panels. A rightward fling closes an open right panel, otherwise
                // opens the left. A leftward fling closes an open left panel, otherwise opens the
                // right.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityPercentX > 0.1) {
                        for (int i = 0; i < count; i++) {
                            View v = getChildAt(i);
                            LayoutParams lp = (LayoutParams) v.getLayoutParams();
                            if (lp.position == 1) {
                                // When the left panel is flagged open but its X differs from the
                                // value computed from its bounds, the flag is cleared so the
                                // toggle animates it open again and sets the flag back, which
                                // makes the later check on mIsOpenLeftMenu skip.
                                if (v.getX() != (v.getRight() * 2 - v.getLeft())) {
                                    if (mIsOpenLeftMenu) {
                                        mIsOpenLeftMenu = false;
                                        int time = (int) (((v.getRight() * 2 - v.getLeft() - v.getX()) / velocityX) * 1000);
                                        openMenu(v, time);
                                        break;
                                    }
                                }
                            }
                        }
                        // Only the first child with the matching role is toggled in each loop, in
                        // child order.
                        if (mIsOpenRightMenu) {
                            for (int i = 0; i < count; i++) {
                                View v = getChildAt(i);
                                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                                if (lp.position == 2) {
                                    int time = (int) Math.abs(((v.getRight() - v.getLeft()) / velocityX) * 1000);
                                    openMenu(v, time);
                                    break;
                                }
                            }
                            return true;
                        }
                        if (!mIsOpenLeftMenu) {
                            for (int i = 0; i < count; i++) {
                                View v = getChildAt(i);
                                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                                if (lp.position == 1) {
                                    int time = (int) Math.abs(((v.getRight() - v.getLeft()) / velocityX) * 1000);
                                    openMenu(v, time);
                                    break;
                                }
                            }
                        }
                        return true;
                    } else if (velocityPercentX < -0.1) {
                        // A leftward fling with the right panel already open and the left closed
                        // falls through to the final return false.
                        if (mIsOpenLeftMenu) {
                            for (int i = 0; i < count; i++) {
                                View v = getChildAt(i);
                                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                                if (lp.position == 1) {
                                    int time = (int) Math.abs(((v.getRight() - v.getLeft()) / velocityX) * 1000);
                                    openMenu(v, time);
                                    break;
                                }
                            }
                            return true;
                        } else if (!mIsOpenRightMenu) {
                            for (int i = 0; i < count; i++) {
                                final View v = getChildAt(i);
                                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                                if (lp.position == 2) {
                                    int time = (int) Math.abs(((v.getRight() - v.getLeft()) / velocityX) * 1000);
                                    openMenu(v, time);
                                    break;
                                }
                            }
                            return true;
                        }
                    }
                } else if (velocityPercentY > 0.1) {
                    // Downward fling: the top panel is first driven open through the same
                    // preset-and-toggle step. Then an open bottom panel is closed, or the top
                    // panel is toggled when it is still closed. This branch uses the fields set by
                    // onMeasure rather than scanning children.
                    if (mTopMenu != null && mTopMenu.getY() != (mTopMenu.getBottom() * 2 - mTopMenu.getTop())) {
                        mIsOpenTopMenu = false;
                        int time = (int) Math.abs(((mTopMenu.getBottom() * 2 - mTopMenu.getTop() - mTopMenu.getY()) / velocityY) * 1000);
                        openMenu(mTopMenu, time);
                    }

                    if (mIsOpenBottomMenu && mBottomMenu != null) {
                        int time = (int) Math.abs(((mBottomMenu.getBottom() - mBottomMenu.getTop()) / velocityY) * 1000);
                        openMenu(mBottomMenu, time);
                    } else if (!mIsOpenTopMenu && mTopMenu != null) {
                        int time = (int) Math.abs(((mTopMenu.getBottom() - mTopMenu.getTop()) / velocityY) * 1000);
                        openMenu(mTopMenu, time);
                    }
                    return true;
                } else if (velocityPercentY < -0.1) {
                    // Upward fling closes an open top panel, otherwise opens a closed bottom
                    // panel.
                    if (mIsOpenTopMenu && mTopMenu != null) {
                        int time = (int) Math.abs(((mTopMenu.getBottom() - mTopMenu.getTop()) / velocityY) * 1000);
                        openMenu(mTopMenu, time);
                    } else if (!mIsOpenBottomMenu && mBottomMenu != null) {
                        int time = (int) Math.abs(((mBottomMenu.getBottom() - mBottomMenu.getTop()) / velocityY) * 1000);
                        openMenu(mBottomMenu, time);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isOpenLeftMenu() {
        return mIsOpenLeftMenu;
    }

    public boolean isOpenRightMenu() {
        return mIsOpenRightMenu;
    }

    public GestureDetector getGesture() {
        return gesture;
    }

    public void setGesture(final GestureDetector pGesture) {
        gesture = pGesture;
    }

    public void setUsingGesture(final boolean pIsUsingGesture) {
        isUsingGesture = pIsUsingGesture;
    }

    public void setGlobalGesture(final boolean pIsGlobalGesture) {
        isGlobalGesture = pIsGlobalGesture;
    }

    /**
     * isAnimating is true while a menu animator runs or after a drag step; callers can also set it
     * directly.
     */
    public void setAnimating(boolean v) {
        isAnimating = v;
    }
    public boolean isAnimating() {
        return isAnimating;
    }

    /**
     * XML children get this class's LayoutParams, which read position, isMoveCenter and offset
     * from the layout attributes.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Children added without params fill the layout and default to the center role.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    /**
     * Wrapping keeps width and height; the role stays center, isMoveCenter false, and offset 0.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
            ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }


    /**
     * Per-child settings. position picks the role used by measure, layout, openMenu and the
     * gestures, isMoveCenter makes the center move with this panel, and offset is the touch
     * distance in pixels from the panel's edge that still grabs it.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int position = 0;
        public boolean isMoveCenter = false;
        /**
         * Only the XML constructor gives offset a value; with 0 the edge test in onDown never
         * passes, so such a panel can be grabbed only while it is open.
         */
        public int offset;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ExtendedLayoutLP);
            position = a.getInt(R.styleable.ExtendedLayoutLP_position, position);
            isMoveCenter = a.getBoolean(R.styleable.ExtendedLayoutLP_isMoveCenter, isMoveCenter);
            // Reads the offset attribute as a pixel offset; when it is absent, the default of 50
            // is used as pixels.
            offset = a.getDimensionPixelOffset(R.styleable.ExtendedLayoutLP_offset, 50);
            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

    }

    /**
     * Keeps isAnimating true from start until end or cancel of each menu animator it is added to.
     */
    private class AnimationListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
            isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
