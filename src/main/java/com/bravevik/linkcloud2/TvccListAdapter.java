/*
 * List adapter that shows one row for each SQL.TVCCApp, with its app name, manufacturer and
 * installed icon, and launches that app on tap. getView reuses rows through a holder stored in the
 * view tag, animates each row by scroll direction, and attaches the click handler. A click stores
 * the package as the current selection in the database, publishes one dynamic launcher shortcut to
 * the app on Android O or later, and starts the app.
 */
package com.bravevik.linkcloud2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class TvccListAdapter extends ArrayAdapter<SQL.TVCCApp> {

    /**
     * Holds the same list passed to super, but rows are read through getItem.
     */
    private ArrayList<SQL.TVCCApp> dataSet;
    Context mContext;

    /**
     * Caches the row's views so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView txtDate;
        TextView txtName;
        TextView txtType;
        ImageView image;
    }

    public TvccListAdapter(ArrayList<SQL.TVCCApp> data, Context context) {
        super(context, R.layout.list_event_item, data);
        this.dataSet = data;
        this.mContext = context;
    }

    /**
     * Position of the last row bound, starting at -1 so that the first row bound counts as moving
     * down.
     */
    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SQL.TVCCApp dm = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_tvccapp_item, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.txtTitleItemEvent);
            viewHolder.txtType = convertView.findViewById(R.id.txtDescItemEvent);
            viewHolder.image = convertView.findViewById(R.id.imageListEvent);

            result = convertView;
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;

        }

        // Binding row 3 and then row 4 slides row 4 up from the bottom; going back to row 2 after
        // that slides it down from the top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;
        viewHolder.txtName.setText(dm.getApp());
        viewHolder.txtType.setText(dm.getManufacturer());

        // If the package is not installed the lookup throws, and the row shows no icon.
        try {
            ImageView imageView = new ImageView(mContext);
            Drawable appIcon = mContext.getPackageManager().getApplicationIcon(dm.getPackage());
            imageView.setImageDrawable(appIcon);
            viewHolder.image.setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            viewHolder.image.setImageDrawable(null);
        }

        // A row with an empty app name gets no click listener; a reused row loses the one it had.
        if (!dm.getApp().equals("")) {
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SQL sql = new SQL(mContext);
                    // The selection is stored before the launch, and it is stored even when the
                    // package has no launch intent.
                    sql.updateCurrentTVCCSelection(sql.getNr(), dm.getPackage());
                    sql.close();

                    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(dm.getPackage());

                    // The shortcut classes used here need Build.VERSION_CODES.O, hence the version
                    // check.
                    if (launchIntent != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                        // Because the id id1 is fixed, each tap replaces the previous shortcut
                        // instead of adding one. setDynamicShortcuts also drops any other dynamic
                        // shortcuts of the app.
                        ShortcutInfo shortcut = new ShortcutInfo.Builder(mContext, "id1")
                                .setShortLabel("VideoLink")
                                .setLongLabel(mContext.getString(R.string.open_tvcc_app))
                                .setIcon(Icon.createWithResource(mContext, R.drawable.video_solid))
                                .setIntent(launchIntent)
                                .build();
                        shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));
                    }

                    if (launchIntent != null) {
                        mContext.startActivity(launchIntent);
                    }
                }

            });

        } else {
            result.setOnClickListener(null);
        }

        return convertView;
    }

}
