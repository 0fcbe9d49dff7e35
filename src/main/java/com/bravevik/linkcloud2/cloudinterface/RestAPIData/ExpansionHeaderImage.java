/*
 * Subclasses the expansion panel library's header view, adding no behaviour and passing each
 * standard Android view constructor's arguments straight to the parent.
 */
package com.bravevik.linkcloud2.cloudinterface.RestAPIData;

import android.content.Context;
import android.util.AttributeSet;

import com.github.florent37.expansionpanel.ExpansionHeader;

public class ExpansionHeaderImage extends ExpansionHeader {
    public ExpansionHeaderImage(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML calls this two-argument form.
     */
    public ExpansionHeaderImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpansionHeaderImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
