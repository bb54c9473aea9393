package com.miverel.esafemepro.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import server.MonitoringServer;

/** J11: the widget configure screen lists the menu's widget items; the placed widget shows the image and acts on click. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;

    @After
    public void close() throws IOException {
        server.close();
        if (host != null) host.stop();
    }

    private boolean sent(String prefix) {
        return server.frames.stream().anyMatch(f -> f.contains("#" + prefix));
    }

    /** A copy of the sample menu.xml with the first match of regex replaced. */
    private static String menuWith(String regex, String replacement) throws IOException {
        Path menu = Files.createTempFile("menu", ".xml");
        Files.writeString(menu, Files.readString(Path.of(S + "menu.xml")).replaceFirst(regex, replacement));
        return menu.toString();
    }

    /** Starts the app with the given menu.xml, places a widget and configures it with the first widget item. */
    private ImageView placeWidget(String menuFile) throws IOException {
        server = new MonitoringServer(0, "--pro", S + "pro.xml", "--loneworker", S + "loneworker.xml", "--menu", menuFile);
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> sent("OKCONFIGMENU"), 60000));
        host.run(1000);

        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        int id = shadowOf(manager).createWidget(AppWidget.class, R.layout.app_widget);
        AppWidgetConfigure configure = (AppWidgetConfigure) host.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(host.app, AppWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("BP1", list.getAdapter().getItem(0).toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(configure.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(configure).getResultCode());

        return shadowOf(manager).getViewFor(id).findViewById(R.id.imageView);
    }

    @Test
    public void placedWidgetShowsTheItemAndClickSendsItsBroadcast() throws IOException {
        ImageView image = placeWidget(S + "menu.xml");
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        image.performClick();
        assertTrue(host.until(() -> sent("EVENT=7,"), 30000));
    }

    @Test
    public void widgetOfAnItemWithoutImageIsPlacedAndActs() throws IOException {
        ImageView image = placeWidget(menuWith("(<widget>.*</widget>\\s*)<image>[^<]*</image>", "$1"));
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        image.performClick();
        assertTrue(host.until(() -> sent("EVENT=7,"), 30000));
    }

    @Test
    public void doubleClickWidgetActsOnlyOnTheSecondTap() throws IOException {
        ImageView image = placeWidget(menuWith("<widget><enable>1</enable><click>1</click></widget>",
                "<widget><enable>1</enable><click>2</click></widget>"));
        image.performClick();
        host.run(3000);
        assertFalse(sent("EVENT=7,"));
        image.performClick();
        image.performClick();
        assertTrue(host.until(() -> sent("EVENT=7,"), 30000));
    }
}
