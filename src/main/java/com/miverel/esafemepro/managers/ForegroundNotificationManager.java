/*
 * Keeps one foreground notification for a Service and drives its title and its text through two
 * independent state machines. start builds the notification and both machines. The public methods
 * turn outside signals (pti on or off, battery low, power on, alarm on or off, indoor, outdoor,
 * unknown, clear) into events for the current state. Each state's entry rewrites part of the
 * notification and calls startForeground again so the change is shown. The title machine also
 * keeps a low-battery flag that decides whether leaving show_menu or an alarm leads to pti_on or
 * low_battery. Every event method requires start to have run, because both machines are null until
 * then.
 */
package com.miverel.esafemepro.managers;

import android.app.Service;
import android.content.res.Resources;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.FinishedAlarmActivity;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.Notification;

public class ForegroundNotificationManager {
    private static final String TAG = ForegroundNotificationManager.class.getSimpleName();

    /**
     * Set by start; state entries read resources and parameters through it.
     */
    private Service service;
    /**
     * Both are null until start runs, and every event method below dereferences one of them.
     */
    private StateMachineContentTitle smContentTitle;
    private StateMachineContentText smContentText;

    public Service getService() {
        return service;
    }

    /**
     * Shared by both machines: title states and text states write different fields of this one
     * notification, and each writer calls startForeground again.
     */
    private Notification notif;

    public Notification getNotification() {
        return notif;
    }

    private ForegroundNotificationManager() {
    }

    private static ForegroundNotificationManager sharedForegroundNotification = null;

    /**
     * Only creation is synchronized; the event methods and state machines take no lock.
     */
    public static synchronized ForegroundNotificationManager getInstance() {
        if (sharedForegroundNotification == null) {
            sharedForegroundNotification = new ForegroundNotificationManager();
        }
        return sharedForegroundNotification;
    }

    /**
     * Calling start again replaces the notification and rebuilds both machines in show_menu and
     * empty, with the low-battery flag cleared.
     */
    public void start(Service s, int notificationId) {
        // Launch a foreground notification and set content
        service = s;
        notif = new Notification(service, notificationId);
        Resources r = service.getResources();
        notif.setContentTitle(r.getString(R.string.show_menu));
        // Null text matches the text machine's initial empty state, so the two agree from the
        // start.
        notif.setContentText(null);
        notif.setSmallIcon(R.drawable.ic_status_miverel);
        notif.setClass(MenuActivity.class);
        notif.startForeground();

        // Start state machine
        smContentTitle = new StateMachineContentTitle(this);
        smContentText = new StateMachineContentText(this);
    }

    /**
     * notif and both machines are kept after this, so a later event still runs an entry that calls
     * startForeground on the stored notification.
     */
    public void stop() {
        if (notif != null) {
            notif.stopForeground();
        }
    }

    public void ptiOff() {
        smContentTitle.ptiOff();
    }

    public void ptiOn() {
        smContentTitle.ptiOn();
    }

    public void batteryLow() {
        smContentTitle.batteryLow();
    }

    public void powerOn() {
        smContentTitle.powerOn();
    }

    public void alarmOn() {
        smContentTitle.alarmOn();
    }

    public void alarmOff() {
        smContentTitle.alarmOff();
    }

    public void clear() {
        smContentText.clear();
    }

    public void indoor() {
        smContentText.indoor();
    }

    public void outdoor() {
        smContentText.outdoor();
    }

    public void unknown() {
        smContentText.unknown();
    }


    /**
     * Title machine with four states: show_menu, pti_on, low_battery and alert_in_progress. A
     * transition calls exit on the current state, then enterState on the next. process reports
     * whether the event was consumed, but callers ignore the result.
     */
    private static class StateMachineContentTitle {

        enum State {
            /**
             * Only PtiOn leaves this state. batteryLow and powerOn still update lowBat before
             * process runs, so batteryLow() followed by ptiOn() lands in low_battery rather than
             * pti_on.
             */
            show_menu(null) {
                @Override
                void entry(StateMachineContentTitle fsm) {
                    fsm.context.getNotification().setContentTitle(fsm.context.getService().getResources().getString(R.string.show_menu));
                    fsm.context.getNotification().setSmallIcon(R.drawable.ic_status_miverel);
                    fsm.context.getNotification().setClass(MenuActivity.class);
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentTitle fsm) {
                }

                @Override
                boolean process(StateMachineContentTitle fsm, Event event) {
                    boolean res;

                    switch (event) {
                        case PtiOn:
                            if (!fsm.lowBat) {
                                fsm.exit(this);
                                fsm.enterState(pti_on);
                            } else {
                                fsm.exit(this);
                                fsm.enterState(low_battery);
                            }
                            res = true;
                            break;
                        default:
                            res = false;
                            break;
                    }
                    return res;
                }
            },

            pti_on(null) {
                @Override
                void entry(StateMachineContentTitle fsm) {
                    // The title is the configured enable text from LoneWorkerParameters, read
                    // again at each entry, rather than a string resource.
                    fsm.context.getNotification().setContentTitle(LoneWorkerParameters.getInstance(fsm.context.getService()).getEnableText());
                    fsm.context.getNotification().setSmallIcon(R.drawable.ic_pti);
                    fsm.context.getNotification().setClass(MenuActivity.class);
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentTitle fsm) {
                }

                @Override
                boolean process(StateMachineContentTitle fsm, Event event) {
                    // PtiOn and PowerOn return false here and cause no re-entry, so the title is
                    // not refreshed by them.
                    boolean res;

                    switch (event) {
                        case PtiOff:
                            fsm.exit(this);
                            fsm.enterState(show_menu);
                            res = true;
                            break;

                        case BatteryLow:
                            fsm.exit(this);
                            fsm.enterState(low_battery);
                            res = true;
                            break;

                        case AlarmOn:
                            fsm.exit(this);
                            fsm.enterState(alert_in_progress);
                            res = true;
                            break;

                        default:
                            res = false;
                            break;
                    }
                    return res;
                }
            },
            /**
             * The default branch returns true, so every event counts as handled, though PtiOn and
             * BatteryLow change nothing. PowerOn returns to pti_on because powerOn has already
             * cleared lowBat.
             */
            low_battery(null) {
                @Override
                void entry(StateMachineContentTitle fsm) {
                    fsm.context.getNotification().setContentTitle(fsm.context.getService().getResources().getString(R.string.low_battery) + " !");
                    fsm.context.getNotification().setClass(MenuActivity.class);
                    fsm.context.getNotification().setSmallIcon(R.drawable.ic_pti);
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentTitle fsm) {
                }

                @Override
                boolean process(StateMachineContentTitle fsm, Event event) {
                    boolean res;

                    switch (event) {

                        case PtiOff:
                            fsm.exit(this);
                            fsm.enterState(show_menu);
                            res = true;
                            break;

                        case AlarmOn:
                            fsm.exit(this);
                            fsm.enterState(alert_in_progress);
                            res = true;
                            break;

                        case PowerOn:
                            fsm.exit(this);
                            fsm.enterState(pti_on);
                            res = true;
                            break;

                        default:
                            res = true;
                            break;
                    }
                    return res;
                }
            },

            /**
             * No small icon is set on entry, and the activity class is changed only when the
             * finished-alarm screen option is enabled.
             */
            alert_in_progress(null) {
                @Override
                void entry(StateMachineContentTitle fsm) {
                    fsm.context.getNotification().setContentTitle(fsm.context.getService().getResources().getString(R.string.alert_in_progress) + " !");
                    if (LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen()) {
                        fsm.context.getNotification().setClass(FinishedAlarmActivity.class);
                    }
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentTitle fsm) {
                }

                @Override
                boolean process(StateMachineContentTitle fsm, Event event) {
                    boolean res;

                    switch (event) {
                        case PtiOff:
                            fsm.exit(this);
                            fsm.enterState(show_menu);
                            res = true;
                            break;

                        case AlarmOff:

                            // lowBat may have changed during the alarm: batteryLow() while
                            // alerting changes no state but makes a later AlarmOff lead to
                            // low_battery.
                            if (!fsm.lowBat) {
                                fsm.exit(this);
                                fsm.enterState(pti_on);
                            } else {
                                fsm.exit(this);
                                fsm.enterState(low_battery);
                            }
                            res = true;
                            break;

                        // BatteryLow, PowerOn, PtiOn and a repeated AlarmOn leave the alarm title
                        // in place.
                        default:
                            res = true;
                            break;
                    }
                    return res;
                }
            };

            /**
             * Every state here passes null, so each parent chain holds one state.
             */
            State parent;

            State(State parent) {
                this.parent = parent;
            }

            /**
             * Default hooks do nothing; every constant overrides them and must implement process.
             */
            void entry(StateMachineContentTitle fsm) {
            }

            void exit(StateMachineContentTitle fsm) {
            }

            /**
             * Returns true when the event was consumed.
             */
            abstract boolean process(StateMachineContentTitle fsm, Event event);
        }

        enum Event {
            PtiOn,
            PtiOff,
            BatteryLow,
            PowerOn,
            AlarmOn,
            AlarmOff
        }

        private ForegroundNotificationManager context;
        private State state;
        /**
         * Follows the last battery signal whatever the current state is: batteryLow sets it and
         * powerOn clears it, each before its event is processed.
         */
        private boolean lowBat;

        StateMachineContentTitle(ForegroundNotificationManager context) {
            this.context = context;
            state = State.show_menu;
            lowBat = false;
        }

        State getState() {
            return state;
        }

        /**
         * Runs entry on s1 and then on each extra state in order; the last one entered becomes
         * current. enterState(a) leaves a, and enterState(a, b, c) leaves c; every caller here
         * passes a single state.
         */
        private void enterState(State s1, State... args) {
            Log.i(TAG, "entry state " + s1);

            s1.entry(this);
            for (State s : args) {
                Log.i(TAG, "entry state " + s);
                s.entry(this);
            }
            state = args.length == 0 ? s1 : args[args.length - 1];
        }

        /**
         * The parameter shadows the state field; this exits the given state without changing the
         * current one.
         */
        private void exit(State state) {
            Log.i(TAG, "exit state " + state);
            state.exit(this);
        }

        /**
         * Exits src, then its parent, and so on, stopping after dest is exited. dest must lie on
         * src's parent chain, since reaching a null parent makes exit(null) throw
         * NullPointerException.
         */
        private void exitAll(State src, State dest) {
            for (State s = src; ; s = s.parent) {
                exit(s);
                if (s == dest) {
                    return;
                }
            }
        }

        private void ptiOff() {
            // The state field changes only inside enterState, so an event the current state does
            // not handle changes nothing.
            state.process(this, Event.PtiOff);
        }

        private void ptiOn() {
            state.process(this, Event.PtiOn);
        }

        private void batteryLow() {
            // The flag is set before processing so that states ignoring BatteryLow still remember
            // it for later transitions.
            lowBat = true;
            state.process(this, Event.BatteryLow);
        }

        private void powerOn() {
            lowBat = false;
            state.process(this, Event.PowerOn);
        }

        private void alarmOn() {
            state.process(this, Event.AlarmOn);
        }

        private void alarmOff() {
            state.process(this, Event.AlarmOff);
        }
    }

    /**
     * Text machine: empty plus one state per location. Any location event moves to its state from
     * any other state, Clear returns to empty, and the title machine is never touched.
     */
    private static class StateMachineContentText {

        enum State {

            empty(null) {
                @Override
                void entry(StateMachineContentText fsm) {
                    // Null text removes the location line while the title keeps whatever the title
                    // machine last set.
                    fsm.context.getNotification().setContentText(null);
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentText fsm) {
                }

                @Override
                boolean process(StateMachineContentText fsm, Event event) {
                    boolean res;

                    switch (event) {
                        case Indoor:
                            fsm.exit(this);
                            fsm.enterState(i_am_in);
                            res = true;
                            break;
                        case Outdoor:
                            fsm.exit(this);
                            fsm.enterState(i_am_outside);
                            res = true;
                            break;
                        case Unknown:
                            fsm.exit(this);
                            fsm.enterState(i_am_unknown);
                            res = true;
                            break;
                        default:
                            // Clear returns false here since the text is already null.
                            res = false;
                            break;
                    }
                    return res;
                }
            },

            i_am_in(null) {
                @Override
                void entry(StateMachineContentText fsm) {
                    // The text is read from LoneWorkerParameters at entry, so a changed parameter
                    // shows only on the next entry into this state.
                    String text = LoneWorkerParameters.getInstance(fsm.context.getService()).getLocationIndoorOutdoorFeedbackIndoorText();
                    fsm.context.getNotification().setContentText(text);
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentText fsm) {
                }

                @Override
                boolean process(StateMachineContentText fsm, Event event) {
                    boolean res;

                    switch (event) {
                        case Outdoor:
                            fsm.exit(this);
                            fsm.enterState(i_am_outside);
                            res = true;
                            break;

                        case Unknown:
                            fsm.exit(this);
                            fsm.enterState(i_am_unknown);
                            res = true;
                            break;

                        case Clear:
                            fsm.exit(this);
                            fsm.enterState(empty);
                            res = true;
                            break;

                        default:
                            // A repeated Indoor returns false and does not re-enter, so the text
                            // is not reloaded.
                            res = false;
                            break;
                    }
                    return res;
                }
            },
            i_am_outside(null) {
                @Override
                void entry(StateMachineContentText fsm) {
                    String text = LoneWorkerParameters.getInstance(fsm.context.getService()).getLocationIndoorOutdoorFeedbackOutdoorText();
                    fsm.context.getNotification().setContentText(text);
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentText fsm) {
                }

                @Override
                boolean process(StateMachineContentText fsm, Event event) {
                    boolean res;

                    switch (event) {
                        case Indoor:
                            fsm.exit(this);
                            fsm.enterState(i_am_in);
                            res = true;
                            break;

                        case Unknown:
                            fsm.exit(this);
                            fsm.enterState(i_am_unknown);
                            res = true;
                            break;

                        case Clear:
                            fsm.exit(this);
                            fsm.enterState(empty);
                            res = true;
                            break;

                        default:
                            res = false;
                            break;
                    }
                    return res;
                }
            },
            i_am_unknown(null) {
                @Override
                void entry(StateMachineContentText fsm) {
                    String text = LoneWorkerParameters.getInstance(fsm.context.getService()).getLocationIndoorOutdoorFeedbackUnknownText();
                    fsm.context.getNotification().setContentText(text);
                    fsm.context.getNotification().startForeground();
                }

                @Override
                void exit(StateMachineContentText fsm) {
                }

                @Override
                boolean process(StateMachineContentText fsm, Event event) {
                    boolean res;

                    switch (event) {
                        case Indoor:
                            fsm.exit(this);
                            fsm.enterState(i_am_in);
                            res = true;
                            break;

                        case Outdoor:
                            fsm.exit(this);
                            fsm.enterState(i_am_outside);
                            res = true;
                            break;

                        case Clear:
                            fsm.exit(this);
                            fsm.enterState(empty);
                            res = true;
                            break;

                        default:
                            res = false;
                            break;
                    }
                    return res;
                }
            };

            State parent;

            State(State parent) {
                this.parent = parent;
            }

            void entry(StateMachineContentText fsm) {
            }

            void exit(StateMachineContentText fsm) {
            }

            abstract boolean process(StateMachineContentText fsm, Event event);
        }

        enum Event {
            Clear,
            Indoor,
            Outdoor,
            Unknown
        }

        private ForegroundNotificationManager context;
        private State state;

        StateMachineContentText(ForegroundNotificationManager context) {
            this.context = context;
            state = State.empty;
        }

        State getState() {
            return state;
        }

        /**
         * Same rule as the title machine: entries run in order and the last state given becomes
         * current.
         */
        private void enterState(State s1, State... args) {
            Log.i(TAG, "entry state " + s1);
            s1.entry(this);
            for (State s : args) {
                Log.i(TAG, "entry state " + s);
                s.entry(this);
            }
            state = args.length == 0 ? s1 : args[args.length - 1];
        }

        private void exit(State state) {
            Log.i(TAG, "exit state " + state);
            state.exit(this);
        }

        /**
         * Same parent walk as the title machine; with every parent null, only a call where src
         * equals dest ends without an exception.
         */
        private void exitAll(State src, State dest) {
            for (State s = src; ; s = s.parent) {
                exit(s);
                if (s == dest) {
                    return;
                }
            }
        }

        private void clear() {
            // Each of these methods sends one event to the current state; an unhandled event
            // returns false and leaves the text unchanged.
            state.process(this, Event.Clear);
        }

        private void indoor() {
            state.process(this, Event.Indoor);
        }

        private void outdoor() {
            state.process(this, Event.Outdoor);
        }

        private void unknown() {
            state.process(this, Event.Unknown);
        }
    }
}
