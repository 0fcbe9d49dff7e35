/*
 * Stand-in for ExpansionPanel's com.github.florent37.expansionpanel.ExpansionHeader
 * (com.github.florent37:expansionpanel), which is not served: a FrameLayout that holds the views
 * the app puts in it; a click on it opens or closes the ExpansionLayout given to it, and its
 * indicator view is turned upside down while that layout is open. Only the members the app calls.
 */
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpansionHeader extends FrameLayout {

    private ExpansionLayout expansionLayout;
    private View indicator;

    public ExpansionHeader(Context context) {
        this(context, null);
    }

    public ExpansionHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpansionHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expansionLayout != null) {
                    expansionLayout.toggle();
                }
            }
        });
    }

    public void setExpansionLayout(ExpansionLayout expansionLayout) {
        this.expansionLayout = expansionLayout;
        expansionLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                turnIndicator();
            }
        });
        turnIndicator();
    }

    public void setExpansionHeaderIndicator(View indicator) {
        this.indicator = indicator;
        turnIndicator();
    }

    public boolean isExpanded() {
        return expansionLayout != null && expansionLayout.isExpanded();
    }

    private void turnIndicator() {
        if (indicator != null) {
            indicator.setRotation(isExpanded() ? 180 : 0);
        }
    }
}
