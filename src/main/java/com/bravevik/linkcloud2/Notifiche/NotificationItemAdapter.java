/*
 * Binds NotificheRicevute entries from a list into NotificationItem rows, turning epoch-second
 * timestamps into local date and time and choosing a default icon by type. deleteItem removes an
 * entry from both the database and the list, and addItem inserts one at a position. Neither tells
 * the RecyclerView, so callers must send the matching notify call. chageDataSet swaps the list
 * reference under the same rule.
 */
package com.bravevik.linkcloud2.Notifiche;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NotificationItemAdapter extends RecyclerView.Adapter<NotificationItem> {

    Context context;
    ArrayList<NotificheRicevute> notsList;


    public NotificationItemAdapter(Context context, ArrayList<NotificheRicevute> notsList) {
        this.context = context;
        this.notsList = notsList;
    }


    @Override
    public NotificationItem onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with a null parent, so layout attributes on the row's root that depend on a
        // parent are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notslist_item, null);
        return new NotificationItem(v);
    }


    @Override
    public void onBindViewHolder(NotificationItem notificationItem, int i) {

        notificationItem.mTitle.setText(notsList.get(i).getTitle());
        notificationItem.mBody.setText(notsList.get(i).getBody());
        // Must be set here because the holder's click handler uses it later to find the plant.
        notificationItem.setCloud_code(notsList.get(i).getCloud_code());

        // converte e mostra il timestamp in data/ora
        try {
            // The stored value is seconds, possibly with a fraction: "1700000000.25" splits to
            // "1700000000", and times 1000 that gives the milliseconds for Date, formatted in the
            // device's default time zone.
            String timestamp = notsList.get(i).getTimestamp();
            String[] ts_arr = timestamp.split("\\.");
            // split drops trailing empty parts, so "." gives an empty array and the raw text is
            // shown. An empty string gives one empty part, parseLong throws, and the catch shows
            // the raw text too.
            if (ts_arr.length>0) {
                Long ts_long = Long.parseLong(ts_arr[0]);
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                sdf.setTimeZone(tz);
                String date_str = sdf.format(new Date(ts_long * 1000L));
                notificationItem.timestamp.setText(date_str);
            } else {
                String ts = notsList.get(i).getTimestamp();
                notificationItem.timestamp.setText(ts);
            }

        } catch (NumberFormatException e) {
            String ts = notsList.get(i).getTimestamp();
            notificationItem.timestamp.setText(ts);
        }

        // setta l' icona a seconda del tipo di notifica (o allarme), se senza allegato.
        String notification_type = null;
        Boolean notification_battach = null;
        notification_type = notsList.get(i).getNotification_type();
        notification_battach = notsList.get(i).getNotification_battach();
        if (notification_type.contains("allarme") && !notification_battach) {
            Drawable alarmIcon = ContextCompat.getDrawable(context, R.drawable.alarmduo);
            notificationItem.notifPreview.setImageDrawable(alarmIcon);
        } else if (!notification_battach) {
            Drawable notificationIcon = ContextCompat.getDrawable(context, R.drawable.bellsduo);
            notificationItem.notifPreview.setImageDrawable(notificationIcon);
        }
    }


    /**
     * Deletes the database row by the entry's id before dropping it from the list, and position
     * must be in range or get throws. The caller then has to call notifyItemRemoved.
     */
    public void deleteItem(int position) {

        SQL sql = new SQL(context);
        sql.remove_notifica(notsList.get(position).getId());
        notsList.remove(position);
        notsList.trimToSize();
        sql.close();
    }


    /**
     * Inserts without touching the database, so re-adding a deleted entry restores it only on
     * screen.
     */
    public void addItem(NotificheRicevute not, int position) {
        notsList.add(position, not);
    }


    /**
     * Replaces the list reference. deleteItem and addItem then work on the new list, and the
     * caller must notify the adapter.
     */
    public void chageDataSet(ArrayList<NotificheRicevute> dataset) {
        this.notsList = dataset;
    }


    @Override
    public int getItemCount() {
        return notsList.size();
    }
}
