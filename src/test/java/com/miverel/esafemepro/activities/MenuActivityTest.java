package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.Item;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import host.Host;
import server.MonitoringServer;

/** J6: the home menu from menu.xml, its items, the PTI button, the timer, about and exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;

    @After
    public void close() throws IOException {
        server.close();
        if (host != null) host.stop();
    }

    private MenuActivity start() throws IOException {
        return start(S + "loneworker.xml", S + "menu.xml");
    }

    private MenuActivity start(String loneworker, String menuXml) throws IOException {
        server = new MonitoringServer(0, "--pro", S + "pro.xml", "--loneworker", loneworker, "--menu", menuXml);
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 60000));
        MenuActivity menu = (MenuActivity) host.screen();
        assertEquals("Connection...", menu.getTitle().toString());
        assertTrue(host.until(() -> "Lone worker".equals(menu.getTitle().toString()), 60000));
        assertTrue(host.until(() -> sent("OKCONFIGMENU"), 60000));
        return menu;
    }

    private boolean sent(String prefix) {
        return server.frames.stream().anyMatch(f -> f.contains("#" + prefix));
    }

    private long count(String prefix) {
        return server.frames.stream().filter(f -> f.contains("#" + prefix)).count();
    }

    /** The stand-in sends its queued commands with its next answer: a synchronisation push makes the app send an event. */
    private void poke() {
        host.app.sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_SYNCHRO"));
    }

    private static int position(ListView lv, String title) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((Item) lv.getAdapter().getItem(i)).getTitle().getText().equals(title)) return i;
        }
        throw new AssertionError("no item " + title);
    }

    private static void click(ListView lv, String title) {
        lv.performItemClick(null, position(lv, title), 0);
    }

    private static void longClick(ListView lv, String title) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position(lv, title), 0);
    }

    /** The texts of the shown dialog holding the given text, or "". */
    private static String shownDialog(String containing) {
        AlertDialog d = shown(x -> shownDialogTexts(x).contains(containing));
        return d == null ? "" : shownDialogTexts(d);
    }

    private static String shownDialogTexts(android.app.Dialog d) {
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The last shown dialog (of the menus open) that matches. */
    private static AlertDialog shown(java.util.function.Predicate<android.app.Dialog> match) {
        AlertDialog found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && match.test(d)) found = (AlertDialog) d;
        }
        return found;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The timer's countdown shown in a menu's bar (one bar is shown at a time), or "" without it. */
    private String countdown() {
        for (android.app.Activity a : host.activities) {
            android.widget.TextView text = a instanceof MenuActivity ? a.findViewById(R.id.snackbar_text) : null;
            if (text != null && text.isShown()) return text.getText().toString();
        }
        return "";
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void itemsOfTheServerMenuSendTheirBroadcastsAsEvents() throws IOException {
        MenuActivity menu = start();
        ListView lv = menu.findViewById(R.id.menu);
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(5, lv.getAdapter().getCount());
        assertNotNull(((Item) lv.getAdapter().getItem(position(lv, "BP1"))).getImage());

        click(lv, "BP1");
        assertEquals(20, ((Item) lv.getAdapter().getItem(position(lv, "BP1"))).getAlpha());
        // the pop-up MainService shows until the server's answer
        assertTrue(host.until(() -> host.activities.stream().anyMatch(a -> a instanceof AlertDialogActivity), 10000));
        assertTrue(host.until(() -> sent("EVENT=7,"), 60000));

        click(lv, "BP2");
        click(lv, "BP2");
        longClick(lv, "BP3");
        assertTrue(host.until(() -> sent("EVENT=24,") && sent("EVENT=43,"), 60000));

        click(lv, "TEST");
        assertTrue(host.until(() -> shownDialog("Connection test").contains("Connection in progress"), 10000));
        assertTrue(host.until(() -> sent("EVENT=26,"), 60000));
        assertTrue(host.until(() -> shownDialog("Connection test").contains("Connection successful"), 60000));

        host.app.sendBroadcast(new Intent("com.miverel.esafeme.menu.BP4"));
        host.app.sendBroadcast(new Intent("com.miverel.esafeme.menu.BP5"));
        assertTrue(host.until(() -> sent("EVENT=44,") && sent("EVENT=45,"), 60000));

        // the application item launches its package's launcher activity
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.settings"), settings);
        click(lv, "Settings");
        Intent launched = shadowOf(host.app).peekNextStartedActivity();
        assertEquals("com.android.settings", launched.getComponent().getPackageName());
        assertEquals("com.miverel.esafemepro", launched.getStringExtra("launcher"));
    }

    @Test
    public void clickKindsAndSuspendDelay() throws IOException {
        MenuActivity menu = start();
        ListView lv = menu.findViewById(R.id.menu);
        Item test = (Item) lv.getAdapter().getItem(position(lv, "TEST"));

        // a single click on a double-click item, a long click on single-click items: nothing
        int toasts = ShadowToast.shownToastCount();
        click(lv, "BP2");
        longClick(lv, "BP1");
        longClick(lv, "TEST");
        assertEquals(toasts, ShadowToast.shownToastCount());

        click(lv, "TEST");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(20, test.getAlpha());
        Host.sleep(400);
        click(lv, "TEST");   // suspended: refused
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(host.until(() -> test.getAlpha() == 255, 60000));
        Host.sleep(400);
        toasts = ShadowToast.shownToastCount();
        click(lv, "TEST");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(host.until(() -> count("EVENT=26,") == 2, 60000));
        assertTrue(!sent("EVENT=24,") && !sent("EVENT=7,"));
    }

    @Test
    public void itemWithoutImageAndEntriesNotAllowed() throws IOException {
        // no admin in loneworker.xml; a menu without the SOS badge item, BP2 without its image
        java.nio.file.Path loneworker = java.nio.file.Files.createTempFile("loneworker", ".xml");
        java.nio.file.Files.writeString(loneworker, java.nio.file.Files.readString(java.nio.file.Path.of(S + "loneworker.xml"))
                .replace("<admin>1</admin>", "<admin>0</admin>"));
        String xml = java.nio.file.Files.readString(java.nio.file.Path.of(S + "menu.xml"));
        xml = xml.replace(xml.substring(xml.indexOf("    <item>\n        <badge>"), xml.indexOf("    <item>\n        <menu>")), "")
                .replaceFirst("<image>iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mP4WsNAEmIY1TCqYfhqAAAhOnEQPNH8fAAAAABJRU5ErkJggg==</image>", "");
        java.nio.file.Path menuXml = java.nio.file.Files.createTempFile("menu", ".xml");
        java.nio.file.Files.writeString(menuXml, xml);
        MenuActivity menu = start(loneworker.toString(), menuXml.toString());

        ListView lv = menu.findViewById(R.id.menu);
        Item bp2 = (Item) lv.getAdapter().getItem(position(lv, "BP2"));
        assertEquals(null, bp2.getImage());
        View row = lv.getAdapter().getView(position(lv, "BP2"), null, lv);
        assertNotNull(row);
        RoboMenu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        assertFalse(options.findItem(R.id.action_admin).isVisible());
        assertFalse(options.findItem(R.id.action_badge_sos).isVisible());
    }

    @Test
    public void aMenuTurnedAwayNoLongerFollowsTheServerMenu() throws IOException {
        MenuActivity menu = start();
        menu.recreate();   // the phone is turned: this menu is destroyed and a new one shown
        java.nio.file.Path menuXml = java.nio.file.Files.createTempFile("menu", ".xml");
        java.nio.file.Files.writeString(menuXml, java.nio.file.Files.readString(java.nio.file.Path.of(S + "menu.xml"))
                .replace("<ptiName>Lone worker</ptiName>", "<ptiName>Night shift</ptiName>"));
        server.sendFile("--menu", menuXml);
        poke();
        assertTrue(host.until(() -> count("OKCONFIGMENU") == 2, 60000));
        assertEquals("Lone worker", menu.getTitle().toString());
    }

    @Test
    public void ptiButtonTimerAboutAndExit() throws IOException {
        MenuActivity menu = start();
        RoboMenu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        assertTrue(options.findItem(R.id.action_admin).isVisible());
        assertTrue(options.findItem(R.id.action_badge_sos).isVisible());
        assertTrue(options.findItem(R.id.action_exit_application).isVisible());

        View fab = menu.findViewById(R.id.fab_pti);
        assertTrue(host.until(() -> fab.getVisibility() == View.VISIBLE, 60000));
        assertFalse(Preferences.getPtiStatus());
        fab.performClick();
        assertTrue(host.until(() -> sent("EVENT=1,"), 60000));
        assertTrue(Preferences.getPtiStatus());

        // a timer from the server: its duration picker, then its countdown
        server.send("TIMER=5");
        poke();
        assertTrue(host.until(() -> !shownDialog("change the duration").isEmpty(), 60000));
        shown(d -> shownDialogTexts(d).contains("change the duration")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        AlertDialog picker = shown(d -> d.findViewById(R.id.picker_min) != null);
        ((NumberPicker) picker.findViewById(R.id.picker_min)).setValue(7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> sent("SETTIMER=7"), 60000));
        assertTrue(host.until(() -> countdown().matches("Safety timer on for \\d+m\\d+s"), 60000));

        // exit is refused while the timer runs
        menu.onOptionsItemSelected(options.findItem(R.id.action_exit_application));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> "Stop the timer in progress first".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(sent("EVENT=49,"));
        server.send("TIMER=0");
        poke();
        assertTrue(host.until(() -> count("EVENT=11,") == 2, 60000));   // the answer to it carries TIMER=0
        host.run(2000);
        fab.performClick();
        assertTrue(host.until(() -> sent("EVENT=2,"), 60000));
        assertFalse(Preferences.getPtiStatus());

        menu.onOptionsItemSelected(options.findItem(R.id.action_about));
        assertTrue(host.texts().contains("Lone Worker v"));
        assertTrue(host.texts().contains("Licence MA1234567"));
        dialog().dismiss();

        menu.onOptionsItemSelected(options.findItem(R.id.action_exit_application));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> sent("EVENT=49,"), 60000));
        assertTrue(host.until(menu::isFinishing, 10000));
    }
}
