package mobi.evvato.widgets.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

import mobi.evvato.R;

/**
 * A round action button with an icon, shown by FloatingActionsMenu.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(context.getResources().getColor(R.color.fab_color));
        setBackgroundDrawable(circle);
    }

    public void setIcon(int resId) {
        setImageResource(resId);
    }
}
