/*
 * Holds one notification row's views for a RecyclerView and, on a tap, opens a dialog that copies
 * the row's icon, title, body and timestamp text. The adapter fills the views and sets cloud_code
 * while binding, and the click handler reads them back later, so the dialog shows whatever the row
 * displays at tap time. From cloud_code it looks up the plant and its selected video-link app
 * package through SQL. It shows two controls that launch that app only when a package is set.
 */
package com.bravevik.linkcloud2.Notifiche;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

public class NotificationItem extends RecyclerView.ViewHolder {

    /**
     * Set by the adapter on each bind and read at click time to find the plant in SQL, so a
     * recycled holder uses the code from its latest bind.
     */
    String cloud_code;
    ImageView notifPreview;
    TextView timestamp;
    TextView mTitle;
    TextView mBody;

    /**
     * Public layers of the row layout; nothing in this class reads them after the lookup.
     */
    public RelativeLayout viewBackground;
    public RelativeLayout viewForeground;


    public NotificationItem(View itemView) {
        super(itemView);

        notifPreview = itemView.findViewById(R.id.notification_preview_img);
        timestamp = itemView.findViewById(R.id.notification_timestamp);
        mTitle = itemView.findViewById(R.id.notification_title);
        mBody = itemView.findViewById(R.id.notification_body);

        viewBackground = itemView.findViewById(R.id.view_background);
        viewForeground = itemView.findViewById(R.id.view_foreground);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dialog con visualizzazione completa della notifica
                MaterialDialog dialog = createDialog(itemView.getContext());

                // Looked up inside the dialog's custom view, which createDialog builds from
                // notification_open_large, not in the row's own layout.
                ImageView notificationIcon = (ImageView) dialog.findViewById(R.id.notification_icon);
                TextView dialogTitle = (TextView) dialog.findViewById(R.id.notification_title);
                TextView dialogBody = (TextView) dialog.findViewById(R.id.notification_body);
                ImageView alarmPreview = (ImageView) dialog.findViewById(R.id.alarm_preview_img);
                TextView dialogTimestamp = (TextView) dialog.findViewById(R.id.notification_ts);
                TextView videoLink = (TextView) dialog.findViewById(R.id.notification_videoLink);
                ImageView videoLinkImg = (ImageView) dialog.findViewById(R.id.notification_videoLink_img);

                notificationIcon.setImageDrawable(notifPreview.getDrawable());
                dialogTitle.setText(mTitle.getText());
                dialogBody.setText(mBody.getText());
                dialogTimestamp.setText(timestamp.getText());

                // controlla se l' impianto ha un' app video link selezionata e, se presente,
                // mostra i pulsanti per aprire l' app.
                SQL sql = new SQL(itemView.getContext());
                // Two lookups: cloud code to plant id, then plant id to the package name of the
                // chosen video app. A null or empty package hides the link controls.
                String mImpiantoId = sql.getImpiantobyCloud(cloud_code);
                String currentTvccSelection = sql.getCurrentTVCCSelection(mImpiantoId);

                if (currentTvccSelection!=null && !currentTvccSelection.isEmpty()) {
                    videoLinkImg.setVisibility(View.VISIBLE);
                    videoLink.setVisibility(View.VISIBLE);

                    // The icon and the label start the same launch, and the package is resolved on
                    // each tap, not when the dialog opens.
                    videoLinkImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent launchIntent = itemView.getContext().getPackageManager().getLaunchIntentForPackage(currentTvccSelection);
                            openVideoLink(itemView.getContext(), v, launchIntent);
                        }
                    });

                    videoLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent launchIntent = itemView.getContext().getPackageManager().getLaunchIntentForPackage(currentTvccSelection);
                            openVideoLink(itemView.getContext(), v, launchIntent);
                        }
                    });
                } else {
                    // INVISIBLE, not GONE, so the hidden controls still keep their space in the
                    // dialog layout.
                    videoLinkImg.setVisibility(View.INVISIBLE);
                    videoLink.setVisibility(View.INVISIBLE);
                }
                // Closed once both lookups are done; the click listeners use only the captured
                // package name, not sql.
                sql.close();

                dialog.show();
            }
        });
    }


    public void openVideoLink(Context context, View v, Intent launchIntent) {

        // An app that is no longer installed has no launch intent, and nothing opens.
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }

    /**
     * Builds the dialog but does not show it, so the caller can fill the custom view before
     * calling show. The true flag wraps the custom view in a scroll view.
     */
    public MaterialDialog createDialog(Context context) {

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.cloud_notifopen_title))
                .customView(R.layout.notification_open_large, true)
                .negativeText(context.getString(R.string.back_string))
                .build();

        return dialog;
    }

    public String getCloud_code() {
        return cloud_code;
    }

    public void setCloud_code(String cloud_code) {
        this.cloud_code = cloud_code;
    }

    public ImageView getNotifPreview() {
        return notifPreview;
    }

    public void setNotifPreview(ImageView notifPreview) {
        this.notifPreview = notifPreview;
    }

    public TextView getTvTimestamp() {
        return timestamp;
    }

    public void setTvTimestamp(TextView tvTimestamp) {
        this.timestamp = tvTimestamp;
    }

    public TextView getmTitle() {
        return mTitle;
    }

    public void setmTitle(TextView mTitle) {
        this.mTitle = mTitle;
    }

    public TextView getmBody() {
        return mBody;
    }

    public void setmBody(TextView mBody) {
        this.mBody = mBody;
    }

    /**
     * These read the current text of the bound views, not the model, so they return whatever
     * onBindViewHolder last set.
     */
    public String getTitle() { return this.mTitle.getText().toString(); }

    public String getBody() { return this.mBody.getText().toString(); }

    public String getTimestamp() { return this.timestamp.getText().toString(); }
}
