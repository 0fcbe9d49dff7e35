/*
 * An expansion panel header that inflates the cloud status bar layout into itself and toggles the
 * status icons inside it. Each show or hide call looks up its icon by id in the inflated layout
 * and changes its visibility, so callers need no references to the icons. Hiding uses INVISIBLE,
 * which keeps the icon's space so the remaining icons do not shift.
 */
package com.bravevik.linkcloud2.cloudinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.github.florent37.expansionpanel.ExpansionHeader;
import com.bravevik.linkcloud2.R;

public class ExpansionHeaderCloud extends ExpansionHeader {
    /**
     * Only the constructors that take attrs set this field, to the extra bell image they append.
     * The show and hide methods act on the inflated layout's icons, not on this field.
     */
    private ImageView inalarmInputsImg;
    private View cloudStatusBar;

    private ImageView alarmMemoryImg;
    private ImageView openInputsImg;
    private ImageView exludedInputsImg;
    private ImageView lockedImg;
    private ImageView unlockedImg;

    /**
     * Every constructor inflates the status bar. With attachToRoot true, inflate returns the root,
     * so cloudStatusBar is this header itself.
     */
    public ExpansionHeaderCloud(Context context) {
        super(context);

        getParent();

        // Inflate the view barra status
        cloudStatusBar = LayoutInflater.from(context).inflate(R.layout.cloud_status_bar, this, true);
    }

    public View getCloudStatusBar() {
        return cloudStatusBar;
    }

    /**
     * Instances built from XML use this constructor or the next one.
     */
    public ExpansionHeaderCloud(Context context, AttributeSet attrs) {
        // Views built from XML also get a bell ImageView appended after the inflated layout. The
        // single-argument constructor adds no such image.
        super(context, attrs);
        cloudStatusBar = LayoutInflater.from(context).inflate(R.layout.cloud_status_bar, this, true);

        inalarmInputsImg = new ImageView(context);
        inalarmInputsImg.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.belllight, null));
        addView(inalarmInputsImg);
    }

    /**
     * This follows the same steps as the two-argument constructor and also passes a default style
     * attribute to the superclass.
     */
    public ExpansionHeaderCloud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cloudStatusBar = LayoutInflater.from(context).inflate(R.layout.cloud_status_bar, this, true);

        inalarmInputsImg = new ImageView(context);
        inalarmInputsImg.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.belllight, null));
        addView(inalarmInputsImg);
    }

    public void showInAlarmInputs(Context context) {

        // The layout must contain a view with this id that is an AppCompatImageView, or the cast
        // fails. The view is looked up again on every call.
        AppCompatImageView inalarminputicon =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.inalarminputsimg);

        inalarminputicon.setVisibility(View.VISIBLE);

    }

    public void hideInAlarmInputs(Context context) {

        AppCompatImageView inalarminputicon =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.inalarminputsimg);

        // INVISIBLE rather than GONE keeps the icon's place in the bar.
        inalarminputicon.setVisibility(View.INVISIBLE);

    }


    public void showoinalarmmemory(Context context) {

        AppCompatImageView inalarmmeminputicon =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.inalarmmeminputsimg);

        inalarmmeminputicon.setVisibility(View.VISIBLE);

    }

    public void hideinalarmmemory(Context context) {

        AppCompatImageView inalarmmeminputicon =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.inalarmmeminputsimg);

        inalarmmeminputicon.setVisibility(View.INVISIBLE);

    }

    public void showOpenInputs(Context context) {

        AppCompatImageView openinputicon =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.openinputsimg);

        openinputicon.setVisibility(View.VISIBLE);

    }


    public void hideOpenInputs(Context context) {

        AppCompatImageView openinputicon =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.openinputsimg);

        openinputicon.setVisibility(View.INVISIBLE);

    }


    public void showExcludedInputs(Context context) {

        AppCompatImageView excludedinputimg =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.exludedinputsimg);

        excludedinputimg.setVisibility(View.VISIBLE);

    }

    public void hideExcludedInputs(Context context) {

        AppCompatImageView excludedinputimg =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.exludedinputsimg);

        excludedinputimg.setVisibility(View.INVISIBLE);

    }

    /**
     * Locked and unlocked are separate icons, and showing one does not hide the other, so callers
     * must hide the opposite icon themselves.
     */
    public void showLocked(Context context) {

        AppCompatImageView lockedimg =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.lockedimg);

        lockedimg.setVisibility(View.VISIBLE);

    }

    public void hideLocked(Context context) {

        AppCompatImageView lockedimg =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.lockedimg);

        lockedimg.setVisibility(View.INVISIBLE);

    }

    public void showUnlocked(Context context) {

        AppCompatImageView unlockedimg =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.unlockedimg);

        unlockedimg.setVisibility(View.VISIBLE);

    }

    public void hideUnLocked(Context context) {

        AppCompatImageView unlockedimg =  (AppCompatImageView)cloudStatusBar.findViewById(R.id.unlockedimg);

        unlockedimg.setVisibility(View.INVISIBLE);

    }


}
