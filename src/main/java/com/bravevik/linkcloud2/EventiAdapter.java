/*
 * Binds a list of SQL.Evento records to list_event_item rows showing Tipo, Causa and a formatted
 * timestamp, with an icon chosen from the event text. getView recycles rows through a ViewHolder
 * kept in the view tag. It remembers the last bound position to pick the row animation's
 * direction. Rows whose details are non-empty open a dialog with those details when tapped.
 */
package com.bravevik.linkcloud2;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EventiAdapter extends ArrayAdapter<SQL.Evento> {

    private ArrayList<SQL.Evento> dataSet;
    Context mContext;
    /**
     * Position bound by the previous getView call. Starting at -1 makes the first row slide up
     * from the bottom.
     */
    private int lastPosition = -1;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        TextView txtType;
        TextView txtDate;
        ImageView image;
    }

    public EventiAdapter(ArrayList<SQL.Evento> data, Context context) {
        // ArrayAdapter keeps this list as its backing data, so getItem(position) reads from it.
        super(context, R.layout.list_event_item, data);
        this.dataSet = data;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final SQL.Evento dataModel = getItem(position);
        // Reuse an existing view if possible, otherwise inflate a new one
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // With no row to recycle, a new one is inflated and its child views are cached in the tag.
        // A reused row gets them back from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_event_item, parent, false);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtTitleItemEvent);
            viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtDescItemEvent);
            viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDataItemEvent);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.imageListEvent);

            result=convertView;

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Rising positions mean scrolling down: position 5 after 4 uses up_from_bottom, while 3
        // after 5 uses down_from_top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        viewHolder.txtName.setText(dataModel.Tipo());
        viewHolder.txtType.setText(dataModel.Causa());
        viewHolder.txtDate.setText(ConvertMilliSecondsToFormattedDate(dataModel.Time()));

        // Context.getDrawable(int) needs API 21, so on older devices the row keeps whatever icon
        // it already shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An alarm title takes precedence. Otherwise, any listed keyword in the upper-cased
            // cause selects the tablet icon, and every other event gets the memory icon.
            if (dataModel.Tipo().contains(getContext().getResources().getString(R.string.alarm)))
                viewHolder.image.setImageDrawable(getContext().getDrawable(R.drawable.ic_notifications_black_24dp));
            else if (dataModel.Causa().toUpperCase().contains("ATTIVA") || dataModel.Causa().toUpperCase().contains("DISATTIVA")
            || dataModel.Causa().toUpperCase().contains("RICHIESTA") || dataModel.Causa().toUpperCase().contains("INCLUSIONE")
            || dataModel.Causa().toUpperCase().contains("ESCLUSIONE") || dataModel.Causa().toUpperCase().contains("ATTIVAZIONE")
             || dataModel.Causa().toUpperCase().contains("DISATTIVAZIONE") || dataModel.Causa().toUpperCase().contains("AVVIO")
             || dataModel.Causa().toUpperCase().contains("INTERRUZIONE"))
                viewHolder.image.setImageDrawable(getContext().getDrawable(R.drawable.ic_tablet_android_black_24dp));
            else
                viewHolder.image.setImageDrawable(getContext().getDrawable(R.drawable.ic_memory_black_24dp));
        }

        // Only events with details get a click handler. The dialog title is the event label
        // followed by the numeric ID.
        if (!dataModel.Dettagli().equals("")) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new MaterialDialog.Builder(getContext())
                            .title(getContext().getString(R.string.event) + " " + String.valueOf(dataModel.ID()))
                            .content(dataModel.Dettagli())
                            .positiveText("OK")
                            .show();
                }
            });
        } else {
            // A recycled view may still hold the listener of a previous item
            convertView.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Parses the string as epoch milliseconds and formats it in the default time zone. For
     * example, "0" in UTC gives 01-01-1970 00:00. A non-numeric string throws
     * NumberFormatException.
     */
    public static String ConvertMilliSecondsToFormattedDate(String milliSeconds){
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm");

        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(milliSeconds));
        return simpleDateFormat.format(calendar.getTime());
    }
}
