/*
 * Draws home-screen widgets that each show one configured action's image and, when tapped,
 * broadcast that action's intent. updateAppWidget saves the widget's title, click mode and
 * intention in Preferences under the widget id. It also wires the image to a broadcast that
 * carries that id back to this provider. onReceive reads the saved entry for the tapped id and
 * runs executeIntention on a single-tap entry, or on a second tap within 300 ms for a double-tap
 * entry. onUpdate redraws every placed widget by matching its saved entry to a current menu item.
 */
package com.miverel.esafemepro.views.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.Intention;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.Widget;
import com.miverel.esafemepro.utils.BitmapUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider
{
    /**
     * Action of the click broadcasts built in updateAppWidget; onReceive acts only on intents that
     * carry it.
     */
    public static final String WIDGET_ACTION = "com.miverel.esafemepro.ACTION_WIDGET";

    /**
     * Last tap time in milliseconds for each widget id, kept in memory for the life of the process
     * and used only by double-tap entries.
     */
    static private HashMap<Integer, Long> clickTimings = new HashMap<>();

    private static final String TAG = AppWidget.class.getSimpleName();



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.i(TAG, "onUpdate");

        HashMap<Integer, Widget> widgets = Preferences.getWidgets();

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class)))
        {
            // Widgets that are placed but have no saved entry are skipped and keep whatever they
            // last showed.
            if (widgets.get(appWidgetId) == null) continue;

            // The saved entry holds only title, click mode and intention, so the matching menu
            // item is looked up to get the image to draw; if the menu no longer has it, the widget
            // is not redrawn.
            Widget widget = getWidgetFromTitleAndAction(context, widgets.get(appWidgetId));

            if (widget != null)
                updateAppWidget(context, appWidgetManager, appWidgetId, widget);
        }
    }


    /**
     * Returns the first menu item whose title string and intention action both equal those of the
     * given entry, or null if none matches.
     */
    private Widget getWidgetFromTitleAndAction(Context context, Widget widget)
    {
        MenuParameters menuParameters = MenuParameters.getInstance(context);
        List<Widget> widgets = menuParameters.getItemsWidget(context);

        for (Widget storedWidget : widgets)
        {
            if (TextUtils.equals(storedWidget.getTitle().toString(), widget.getTitle().toString())
            && TextUtils.equals(storedWidget.getIntention().getAction(), widget.getIntention().getAction()))
            {
                return storedWidget;
            }
        }

        return null;
    }


    @Override
    public void onEnabled(Context context)
    {
        Log.i(TAG, "onEnabled");
    }


    @Override
    public void onDisabled(Context context)
    {
        Log.i(TAG, "onDisabled");
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "onReceive");

        if (intent.getAction().equals(WIDGET_ACTION))
        {
            // The id extra is put there by updateAppWidget; -1 means it is absent and the tap is
            // ignored.
            int id = intent.getIntExtra("id", -1);

            if (id != -1)
            {
                Widget widget = Preferences.getWidget(id);

                if (widget != null)
                {
                    // Click mode 1 runs the action on every tap, mode 2 needs two taps close
                    // together, and any other value does nothing.
                    if (widget.getClick() == 1)
                        executeIntention(context, widget);
                    else if (widget.getClick() == 2)
                    {
                        // Each tap's time is stored before the check, so the gap is measured from
                        // the previous tap. Taps at 1000 and 1250 ms differ by 250, which is
                        // within 300, and run the action; a first tap, or one 400 ms after the
                        // last, only records its time.
                        Long lastClickTime = clickTimings.get(id);
                        long newClickTime = System.currentTimeMillis();

                        clickTimings.put(id, newClickTime);

                        if (lastClickTime != null)
                        {
                            Log.i(TAG, "Difference time = " + (newClickTime - lastClickTime));

                            if ((newClickTime - lastClickTime) <= 300)
                                executeIntention(context, widget);
                        }
                    }
                }
            }
        }

        // The base class still dispatches the standard widget broadcasts, such as updates, to
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }


    static public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, Widget widget)
    {
        if (widget != null)
        {
            // Only title, click mode and intention are copied into the saved entry; the image is
            // always taken from the widget passed in.
            Widget newWidget = new Widget();
            newWidget.setTitle(widget.getTitle());
            newWidget.setClick(widget.getClick());
            newWidget.setIntention(widget.getIntention());

            Preferences.setWidget(appWidgetId, newWidget);

            // Create the click intent
            Intent intent = new Intent(context, AppWidget.class);
            intent.setAction(WIDGET_ACTION);
            intent.putExtra("id", appWidgetId);

            // Set unique data to make a different pending intent for each widget.
            intent.setData(Uri.parse("tel:/" + (int)System.currentTimeMillis()));

            // Every widget uses request code 0, so only the distinct data URI keeps their pending
            // intents apart, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one. The
            // time is cast to int, so it is truncated and may be negative.
            PendingIntent widgetButtonPending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
            // Calls setImageBitmap on the remote image view with the widget's drawable converted
            // to a bitmap.
            views.setBitmap(R.id.imageView, "setImageBitmap",
                    BitmapUtils.drawableToBitmap(widget.getImage()));
            views.setOnClickPendingIntent(R.id.imageView, widgetButtonPending);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


    private void executeIntention(Context context, Widget widget)
    {
        if (widget != null)
        {
            Intention intention = widget.getIntention();

            // An intention with an empty action does nothing: no broadcast, toast or vibration.
            if (intention != null && !intention.getAction().isEmpty())
            {
                Intent intent = new Intent(intention.getAction());

                // The optional data string travels as the "data" extra; null or empty data is left
                // out.
                if (intention.getData() != null && !intention.getData().isEmpty())
                    intent.putExtra("data", intention.getData());

                context.sendBroadcast(new Intent(intent));

                if (widget.getTitle() != null)
                    Toast.makeText(context, widget.getTitle().getText()+"", Toast.LENGTH_LONG).show();

                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 600 ms as feedback after the broadcast is sent.
                v.vibrate(600);
            }
        }
    }
}
