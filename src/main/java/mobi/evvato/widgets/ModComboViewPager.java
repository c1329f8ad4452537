package mobi.evvato.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the main screen's contact tabs (one list per tab).
 */
public class ModComboViewPager extends ViewPager {

    public ModComboViewPager(Context context) {
        super(context);
    }

    public ModComboViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
