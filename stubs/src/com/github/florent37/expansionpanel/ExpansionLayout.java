/*
 * Stand-in for ExpansionPanel's com.github.florent37.expansionpanel.ExpansionLayout
 * (com.github.florent37:expansionpanel), which is not served: a FrameLayout that starts closed
 * (it measures to no height, so its content is cut off) and is opened and closed by its
 * ExpansionHeader; each change is told to the listeners. Its own visibility stays the app's.
 * Only the members the app calls.
 */
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpansionLayout extends FrameLayout {

    public interface Listener {
        void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private boolean expanded;

    public ExpansionLayout(Context context) {
        super(context);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    boolean isExpanded() {
        return expanded;
    }

    void toggle() {
        expanded = !expanded;
        requestLayout();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onExpansionChanged(this, expanded);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
