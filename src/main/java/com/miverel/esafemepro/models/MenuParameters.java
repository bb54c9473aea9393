/*
 * Builds the home-screen entries from the item children of the document in the inherited
 * jdomParser field. getItems produces menu or badge items and getItemsWidget produces widgets.
 * Each item is included only when its section has an enable child with the text "1". Items get an
 * image decoded from Base64, a coloured title and descriptor, and an action: either launching
 * another app's package, or broadcasting an action string with a confirmation popup shown if
 * requested. A click number picks single, double or long press as the trigger. The vibrate helper
 * gives touch feedback before each action runs.
 */
package com.miverel.esafemepro.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.utils.BitmapUtils;
import com.miverel.esafemepro.utils.SettingsManageable;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class MenuParameters extends SettingsManageable {
    /**
     * Broadcast action sent in place of the SOS intention action that items may name, so receivers
     * listen for this constant.
     */
    public static final String ACTION_MENU_SOS = "com.miverel.esafemepro.MENU_SOS";

    private static MenuParameters menuParameters;

    private MenuParameters() {
    }

    /**
     * Only creates the shared instance; the document itself is read through the inherited
     * jdomParser field.
     */
    public static synchronized MenuParameters getInstance() {
        if (menuParameters == null) {
            menuParameters = new MenuParameters();
        }
        return menuParameters;
    }

    /**
     * Behaves the same as the no-argument overload; the context is not used.
     */
    public static synchronized MenuParameters getInstance(Context context) {
        if (menuParameters == null) {
            menuParameters = new MenuParameters();
        }
        return menuParameters;
    }

    /**
     * Whether the applications entry is shown, true when the tag is absent.
     */
    public boolean getApplications() {
        return getBooleanFromJdomParser(new String[] {"applications"}, true);
    }

    public String getPtiName() {
        return getStringFromJdomParser(new String[] {"ptiName"}, "");
    }

    /**
     * Read from the itemSuspend tag, 5000 by default.
     */
    public int getSuspend() {
        return getIntFromJdomParser(new String[] {"itemSuspend"}, 5000);
    }

    public boolean getExitAppEnable() {
        return getBooleanFromJdomParser(new String[] {"exitAppEnable"}, false);
    }

    public List<Item> getItemsBadge(Context context) {
        return getItems(context, "badge");
    }

    public List<Item> getItemsMenu(Context context) {
        return getItems(context, "menu");
    }

    /**
     * Returns null when there is no parser or no root element; otherwise returns the enabled items
     * of the given section in document order, possibly none.
     */
    private List<Item> getItems(Context context, String section) {
        List<Item> result = null;
        if ((jdomParser != null) && (jdomParser.getRootElement() != null)) {
            result = new ArrayList<>();

            List<Element> elements = jdomParser.getRootElement().getChildren("item");
            for (Element element : elements) {
                // The section child must exist and contain enable with exactly "1"; an item
                // lacking either is skipped with no error.
                if ((element.getChild(section) != null) && (element.getChild(section).getChild("enable") != null) && (element.getChild(section).getChild("enable").getText().equals("1"))) {
                    Item item = new Item();

                    if (element.getChild("image") != null) {
                        // The image text is Base64-decoded with DEFAULT flags, then turned into a
                        // drawable; malformed Base64 throws IllegalArgumentException, which is not
                        // caught here.
                        Drawable image = BitmapUtils.getDrawableFromBytes(context, Base64.decode(element.getChild("image").getText(), Base64.DEFAULT));
                        item.setImage(image);
                    }

                    if (element.getChild("title") != null) {
                        StringView title = new StringView();
                        title.setText(element.getChild("title").getText());
                        // Black is the default colour; a color attribute such as "#FF0000"
                        // replaces it, while a value Color.parseColor cannot read throws
                        // IllegalArgumentException out of getItems.
                        title.setColor(ContextCompat.getColor(context, R.color.black));
                        if (element.getChild("title").getAttribute("color") != null) {
                            title.setColor(Color.parseColor(element.getChild("title").getAttribute("color").getValue()));
                        }
                        item.setTitle(title);
                    }

                    if (element.getChild("descriptor") != null) {
                        StringView descriptor = new StringView();
                        descriptor.setText(element.getChild("descriptor").getText());
                        descriptor.setColor(ContextCompat.getColor(context, R.color.black));
                        if (element.getChild("descriptor").getAttribute("color") != null) {
                            descriptor.setColor(Color.parseColor(element.getChild("descriptor").getAttribute("color").getValue()));
                        }
                        item.setDescriptor(descriptor);
                    }

                    // 1 selects a single click, 2 a double click and 3 a long click. A missing or
                    // non-numeric click keeps 1, so "x" still binds a single click; a number such
                    // as 4 binds no listener at all.
                    int click = 1;
                    if (element.getChild(section).getChild("click") != null) {
                        try {
                            click = Integer.parseInt(element.getChild(section).getChild("click").getText());
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (element.getChild("application") != null) {
                        // Missing children become empty strings rather than null, so the
                        // listener's isEmpty checks cannot meet a null.
                        String label = "";
                        if (element.getChild("application").getChild("label") != null) {
                            label = element.getChild("application").getChild("label").getText();
                        }

                        String packageName = "";
                        if (element.getChild("application").getChild("package") != null) {
                            packageName = element.getChild("application").getChild("package").getText();
                        }

                        String activity = "";
                        if (element.getChild("application").getChild("activity") != null) {
                            activity = element.getChild("application").getChild("activity").getText();
                        }

                        String service = "";
                        if (element.getChild("application").getChild("service") != null) {
                            service = element.getChild("application").getChild("service").getText();
                        }

                        String data = "";
                        if (element.getChild("application").getChild("data") != null) {
                            data = element.getChild("application").getChild("data").getText();
                        }

                        final Application application = new Application(label, packageName, activity, service, data);

                        // Does nothing when the package is empty; otherwise it vibrates for 600 ms
                        // and then launches the package with the app's own context.
                        Item.OnClickListener onClickListener = () -> {
                            if (!application.getPackage().isEmpty()) {
                                vibrate(600L);

                                // getLaunchIntentForPackage returns null when the package has no
                                // launchable activity, not only when it is absent.
                                Intent intent = App.getContext().getPackageManager().getLaunchIntentForPackage(application.getPackage());
                                // Package may not be installed
                                if (intent == null) {
                                    return;
                                }
                                intent.putExtra("launcher", "com.miverel.esafemepro");
                                // The activity is started from the application context, not from
                                // an Activity, which Android allows only with
                                // FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (!application.getData().isEmpty()) {
                                    intent.putExtra("data", application.getData());
                                }
                                App.getContext().startActivity(intent);
                            }
                        };

                        if (click == 1) {
                            item.setOnClickListener(onClickListener);
                        }
                        else if (click == 2) {
                            item.setOnDoubleClickListener(onClickListener);
                        }
                        else if (click == 3) {
                            item.setOnLongClickListener(onClickListener);
                        }
                    }

                    // This block also runs for an item that has an application child, and it binds
                    // its listener to the same click slot after the application listener.
                    if (element.getChild("intention") != null) {
                        String action = "";
                        if (element.getChild("intention").getChild("action") != null) {
                            action = element.getChild("intention").getChild("action").getText();
                        }

                        String data = "";
                        if (element.getChild("intention").getChild("data") != null) {
                            data = element.getChild("intention").getChild("data").getText();
                        }

                        final Intention intention = new Intention(action, data);

                        // The title and descriptor texts are read again here as plain strings for
                        // the broadcast and the popup, separate from the coloured views above.
                        String title = null;
                        if (element.getChild("title") != null) {
                            title = element.getChild("title").getText();
                        }

                        String descriptor = null;
                        if (element.getChild("descriptor") != null) {
                            descriptor = element.getChild("descriptor").getText();
                        }

                        boolean popup = false;
                        if (element.getChild("popup") != null) {
                            if (element.getChild("popup").getText().equals("1")) {
                                popup = true;
                            }
                        }

                        String popupText = null;
                        if (element.getChild("popupText") != null) {
                            popupText = element.getChild("popupText").getText();
                        }

                        boolean alarm = false;
                        if (element.getChild("alarm") != null) {
                            if (element.getChild("alarm").getText().equals("1")) {
                                alarm = true;
                            }
                        }

                        // These copies exist because the lambda may only capture effectively final
                        // locals, and the originals are reassigned above.
                        String finalDescriptor = descriptor;
                        String finalTitle = title;
                        boolean finalAlarm = alarm;
                        boolean finalPopup = popup;
                        String finalPopupText = popupText;
                        // An empty action makes the click do nothing: no vibration, broadcast or
                        // popup.
                        Item.OnClickListener onClickListener = () -> {
                            if (!intention.getAction().isEmpty()) {
                                vibrate(600L);

                                Intent intent = new Intent();
                                // Only this exact action text is swapped for ACTION_MENU_SOS; any
                                // other action is broadcast unchanged.
                                if (intention.getAction().equals("com.miverel.esafeme.loneworker.SOS")) {
                                    intent.setAction(ACTION_MENU_SOS);
                                }
                                else {
                                    intent.setAction(intention.getAction());
                                }
                                if (!intention.getData().isEmpty()) {
                                    intent.putExtra("data", intention.getData());
                                }
                                if (finalTitle != null) {
                                    intent.putExtra("title", finalTitle);
                                }
                                // The alarm extra is always added, false when the alarm child is
                                // absent or not "1"; data and title are added only when present.
                                intent.putExtra("alarm", finalAlarm);
                                App.getContext().sendBroadcast(new Intent(intent));

                                if (finalPopup) {
                                    // The dialog is built on the context passed to getItems, which
                                    // the lambda keeps, so that context must still be showable
                                    // when the click happens.
                                    AlertDialog dialog = new AlertDialog.Builder(context)
                                            .setPositiveButton("OK", null)
                                            .create();
                                    // popupText wins over everything else. Without it, a
                                    // descriptor gives the title plus the descriptor followed by
                                    // the taken_into_account string; without either, only the
                                    // title is shown, or nothing if the title is null.
                                    if (finalPopupText != null) {
                                        dialog.setMessage(finalPopupText);
                                    } else {
                                        if (finalDescriptor != null) {
                                            dialog.setTitle(finalTitle);
                                            dialog.setMessage(finalDescriptor + " " + context.getResources().getString(R.string.taken_into_account));
                                        } else {
                                            dialog.setTitle(finalTitle);
                                        }
                                    }
                                    dialog.show();
                                    // The positive button is only available after show(), so its
                                    // colour has to be set after that call.
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                }
                            }
                        };

                        if (click == 1) {
                            item.setOnClickListener(onClickListener);
                        }
                        else if (click == 2) {
                            item.setOnDoubleClickListener(onClickListener);
                        }
                        else if (click == 3) {
                            item.setOnLongClickListener(onClickListener);
                        }
                    }

                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Parses items the same way as getItems but for the widget section, and stores the click
     * number, application and intention on the Widget instead of building listeners; returns null
     * when there is no parser or no root.
     */
    public List<Widget> getItemsWidget(Context context) {
        List<Widget> result = null;
        if ((jdomParser != null) && (jdomParser.getRootElement() != null)) {
            result = new ArrayList<>();

            List<Element> elements = jdomParser.getRootElement().getChildren("item");
            for (Element element : elements) {
                if ((element.getChild("widget") != null) && (element.getChild("widget").getChild("enable") != null) && (element.getChild("widget").getChild("enable").getText().equals("1"))) {
                    Widget widget = new Widget();

                    if (element.getChild("image") != null) {
                        Drawable image = BitmapUtils.getDrawableFromBytes(context, Base64.decode(element.getChild("image").getText(), Base64.DEFAULT));
                        widget.setImage(image);
                    }

                    if (element.getChild("title") != null) {
                        StringView title = new StringView();
                        title.setText(element.getChild("title").getText());
                        title.setColor(ContextCompat.getColor(context, R.color.black));
                        if (element.getChild("title").getAttribute("color") != null) {
                            title.setColor(Color.parseColor(element.getChild("title").getAttribute("color").getValue()));
                        }
                        widget.setTitle(title);
                    }

                    if (element.getChild("descriptor") != null) {
                        StringView descriptor = new StringView();
                        descriptor.setText(element.getChild("descriptor").getText());
                        descriptor.setColor(ContextCompat.getColor(context, R.color.black));
                        if (element.getChild("descriptor").getAttribute("color") != null) {
                            descriptor.setColor(Color.parseColor(element.getChild("descriptor").getAttribute("color").getValue()));
                        }
                        widget.setDescriptor(descriptor);
                    }

                    // The click is set only when present and numeric; otherwise the Widget keeps
                    // whatever default it has.
                    if (element.getChild("widget").getChild("click") != null) {
                        try {
                            widget.setClick(Integer.parseInt(element.getChild("widget").getChild("click").getText()));
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (element.getChild("application") != null) {
                        String label = "";
                        if (element.getChild("application").getChild("label") != null) {
                            label = element.getChild("application").getChild("label").getText();
                        }

                        String packageName = "";
                        if (element.getChild("application").getChild("package") != null) {
                            packageName = element.getChild("application").getChild("package").getText();
                        }

                        String activity = "";
                        if (element.getChild("application").getChild("activity") != null) {
                            activity = element.getChild("application").getChild("activity").getText();
                        }

                        String service = "";
                        if (element.getChild("application").getChild("service") != null) {
                            service = element.getChild("application").getChild("service").getText();
                        }

                        String data = "";
                        if (element.getChild("application").getChild("data") != null) {
                            data = element.getChild("application").getChild("data").getText();
                        }

                        final Application application = new Application(label, packageName, activity, service, data);

                        widget.setApplication(application);
                    }

                    if (element.getChild("intention") != null) {
                        String action = "";
                        if (element.getChild("intention").getChild("action") != null) {
                            action = element.getChild("intention").getChild("action").getText();
                        }

                        String data = "";
                        if (element.getChild("intention").getChild("data") != null) {
                            data = element.getChild("intention").getChild("data").getText();
                        }

                        final Intention intention = new Intention(action, data);

                        widget.setIntention(intention);
                    }

                    result.add(widget);
                }
            }
        }
        return result;
    }

    /**
     * Does nothing without a vibrator service. API 26 and later use a one-shot effect at default
     * amplitude, and older versions fall back to the deprecated duration call.
     */
    private void vibrate(long duration) {
        Vibrator vibrator = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }
}
