// A small stand-in for FancyButton (mehdi.sakout.fancybuttons), which is not served here: a
// LinearLayout that centres a TextView labelled from the layout's android:text and
// android:textColor. The label is not clickable, so clicks reach the button's own listener.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    // android.R.attr ids in ascending order, as obtainStyledAttributes needs them.
    private static final int[] ATTRS = {android.R.attr.textColor, android.R.attr.text};

    /**
     * Only the inflation constructor exists here and there is no setText, unlike the library's
     * FancyButton, which can also be built and relabelled in code.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        CharSequence text = a.getText(1);
        if (text != null) {
            TextView label = new TextView(context);
            label.setText(text);
            ColorStateList color = a.getColorStateList(0);
            if (color != null) label.setTextColor(color);
            addView(label);
        }
        a.recycle();
    }
}
