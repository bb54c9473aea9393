/*
 * Shows a list of PushAlarm entries in a RecyclerView, one item_push_alarm row each. Each row's
 * date, title and message take their colours, sizes, backgrounds and typeface styles from the
 * alarm itself. The adapter reads the caller's list on every bind, and lines of the message that
 * parse as URLs are dropped before display.
 */
package com.miverel.esafemepro.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.PushAlarm;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PushAlarmHistoryAdapter extends RecyclerView.Adapter<PushAlarmHistoryAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference, so getItemCount and onBindViewHolder always see its
     * current contents.
     */
    private List<PushAlarm> pushAlarms;

    public PushAlarmHistoryAdapter(List<PushAlarm> pushAlarms) {
        this.pushAlarms = pushAlarms;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_push_alarm, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.updateWithPushAlarm(pushAlarms.get(position));
    }

    @Override
    public int getItemCount() {
        return pushAlarms.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView date;
        public final TextView title;
        public final TextView message;

        public ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.tv_date);
            title = view.findViewById(R.id.tv_title);
            message = view.findViewById(R.id.tv_message);
        }

        public void updateWithPushAlarm(PushAlarm pushAlarm) {
            // 'à' lies outside A–Z and a–z, so SimpleDateFormat copies it as literal text between
            // date and time; getDate goes to Date(long) and is taken as milliseconds since the
            // epoch.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.getDefault());
            date.setText(sdf.format(new Date(pushAlarm.getDate())));

            title.setText(pushAlarm.getTitleText());
            title.setTextColor(pushAlarm.getTitleColor());
            // setTextSize with a single float takes the value in scaled pixels.
            title.setTextSize(pushAlarm.getTitleSize());
            title.setBackgroundColor(pushAlarm.getTitleBackground());
            // A null typeface with a style applies that style to the default typeface.
            title.setTypeface(null, pushAlarm.getTitleStyle());

            message.setText(removeUrl(pushAlarm.getMessageText()));
            message.setTextColor(pushAlarm.getMessageColor());
            message.setTextSize(pushAlarm.getMessageSize());
            message.setBackgroundColor(pushAlarm.getMessageBackground());
            message.setTypeface(null, pushAlarm.getMessageStyle());
        }

        /**
         * Keeps each line that java.net.URL rejects, drops each line it accepts, and adds "\n"
         * after every kept line. For example, "Alert", then a line holding only a full web
         * address, then "Call now" yields "Alert\nCall now\n". A line with words before an address
         * has no valid protocol, so it is kept whole.
         */
        private String removeUrl(String text) {
            String[] splits = text.split("\n");
            StringBuilder textWithoutUrls = new StringBuilder();
            for (String split : splits) {
                try {
                    new URL(split);
                }
                catch (MalformedURLException e) {
                    textWithoutUrls.append(split).append("\n");
                }
            }
            return textWithoutUrls.toString();
        }
    }
}
