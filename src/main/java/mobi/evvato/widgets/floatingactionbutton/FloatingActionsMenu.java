package mobi.evvato.widgets.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import mobi.evvato.R;

/**
 * A round main button that expands to show the action buttons declared inside it. The whole menu
 * slides out of sight on hide() and back on show(); attached to a list it hides while the list
 * scrolls down and shows while it scrolls up.
 */
public class FloatingActionsMenu extends LinearLayout {

    private FloatingActionButton mainButton;
    private boolean expanded;
    private boolean visible = true;
    private boolean hideOnLayout;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int size = getResources().getDimensionPixelSize(R.dimen.fab_size);
        mainButton = new FloatingActionButton(getContext());
        mainButton.setIcon(R.drawable.fab_add);
        mainButton.setContentDescription(getResources().getString(R.string.menu_open));
        LayoutParams lp = new LayoutParams(size, size);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_spacing);
        addView(mainButton, lp);
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapseImmediately();
                } else {
                    expand();
                }
            }
        });
        collapseImmediately();
    }

    private void expand() {
        expanded = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) {
                child.setAlpha(0f);
                child.setVisibility(VISIBLE);
                child.animate().alpha(1f).setDuration(200);
            }
        }
    }

    public void collapseImmediately() {
        expanded = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) {
                child.animate().cancel();
                child.setVisibility(GONE);
            }
        }
    }

    public void attachToListView(ListView listView) {
        listView.setOnScrollListener(new ScrollDirectionListener() {
            @Override
            protected void onScroll(boolean up) {
                if (up) {
                    hide();
                } else {
                    show();
                }
            }
        });
    }

    /** Tells whether a list scrolls up (its content moves up) or down. */
    public abstract static class ScrollDirectionListener implements AbsListView.OnScrollListener {
        private int lastFirst;
        private int lastTop;

        protected abstract void onScroll(boolean up);

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View first = view.getChildAt(0);
            int top = first == null ? 0 : first.getTop();
            if (firstVisibleItem > lastFirst || (firstVisibleItem == lastFirst && top < lastTop)) {
                onScroll(true);
            } else if (firstVisibleItem < lastFirst || top > lastTop) {
                onScroll(false);
            }
            lastFirst = firstVisibleItem;
            lastTop = top;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        if (!visible) {
            visible = true;
            animate().cancel();
            animate().translationY(0).setDuration(200);
        }
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animate) {
        if (visible) {
            visible = false;
            collapseImmediately();
            animate().cancel();
            if (animate && getHeight() > 0) {
                animate().translationY(hiddenOffset()).setDuration(200);
            } else {
                setTranslationY(hiddenOffset());
                hideOnLayout = getHeight() == 0;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // hidden before the first layout: move it out now that its height is known
        if (hideOnLayout && !visible) {
            setTranslationY(hiddenOffset());
        }
        hideOnLayout = false;
    }

    private int hiddenOffset() {
        int margin = 0;
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            margin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        return getHeight() + margin;
    }
}
