package com.miverel.esafemepro.views.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.Widget;

import java.util.List;

public class AppWidgetConfigure extends AppCompatActivity
{
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private static final String TAG = AppWidgetConfigure.class.getCanonicalName();



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an App Widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            Log.e(TAG, "widget ID is invalid !");
            finish();
            return;
        }

        MenuParameters menuParameters = MenuParameters.getInstance(this);
        final List<Widget> widgets = menuParameters.getItemsWidget(this);

        if (widgets == null || widgets.size() == 0)
        {
            finish();
        }
        else
        {
            showDialogButtonClick(widgets);
        }
    }


    private void showDialogButtonClick(List<Widget> widgets)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View title = View.inflate(this, R.layout.activity_alert_dialog, null);
        alertDialogBuilder.setCustomTitle(title);

        CharSequence[] titles = new CharSequence[widgets.size()];

        for (int i = 0; i < widgets.size(); i++)
        {
            titles[i] = widgets.get(i).getTitle().getText();
        }

        alertDialogBuilder.setSingleChoiceItems(titles,
                -1,
                (dialog, which) -> {
                    configureWidget(getApplicationContext(), widgets.get(which));

                    // make this activity return ok because it is called from a widget
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);

                    // finish this activity !!!
                    finish();
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    private void configureWidget(Context context, Widget widget)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
        AppWidget.updateAppWidget(context, appWidgetManager, appWidgetId, widget);
    }
}
