/*
 * Sends events stored by EventHandler to a TCP server one at a time and passes the server's
 * decoded replies to registered listeners. A shared instance acts as the EventHandler receiver. An
 * event count, a saved event or a timer tick opens a TCPClient when none is live. The connected
 * message loads one event, which FrameConverter turns into bytes before it is sent, and its id is
 * kept until an "OK" reply arrives. Deleting the acknowledged event triggers loading the next, so
 * events go out in sequence over one socket. When the socket closes, a retry timer is armed and
 * the high-priority count is checked at once.
 */
package com.miverel.esafemepro.managers;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.database.EventHandlerReceiver;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.network.TCPClient;
import com.miverel.esafemepro.utils.FrameConverter;
import com.miverel.esafemepro.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComProtocolManager implements EventHandlerReceiver.Receiver {
    private static final String TAG = ComProtocolManager.class.getSimpleName();

    /**
     * Created lazily by getInstance without locking; the Handlers built in the constructor and
     * field initializer bind to the looper of the thread making that first call.
     */
    private static ComProtocolManager comProtocolManagerInstance = null;

    /**
     * Callbacks run on the socket handler's thread while the listeners lock is held:
     * onDataReceived once per decoded command, onErrorDetected once per socket error message.
     */
    public interface IComProtocolManagerListener {
        void onDataReceived(String response);

        void onErrorDetected();
    }

    /**
     * Grows with each received chunk until FrameConverter decodes at least one command from it,
     * then is reset to empty.
     */
    private byte[] rxFrame = new byte[0];       // One TCP packet can be sent in two or many frames. To avoid to lose the incomplete frame, we save last frame tag.
    /**
     * Id of the last event passed to tcpClient.send; it is deleted from the database when the
     * server answers OK, and stays -1 until a first send succeeds.
     */
    private int eventId = -1;
    /**
     * Its own monitor guards add, remove and dispatch; a listener must not add or remove listeners
     * inside its callback, because dispatch is iterating this list and the lock is reentrant on
     * the same thread.
     */
    private final List<IComProtocolManagerListener> listeners = new ArrayList<>();

    /**
     * Passed to every EventHandler call so database results come back to this object's Receiver
     * methods.
     */
    private EventHandlerReceiver eventHandlerReceiver;

    /**
     * Replaced by a new TCPClient whenever isSocketClosed reports true, since an AsyncTask can be
     * executed only once.
     */
    private TCPClient tcpClient;
    /**
     * Retry timer armed when the socket closes; startTimer cancels the previous one, so at most
     * one runs.
     */
    private CountDownTimer timer;

    private ComProtocolManager() {
        Log.i(TAG, "Create instance " + this);
        // new Handler() takes the calling thread's Looper, so the first getInstance call must come
        // from a thread that has one.
        eventHandlerReceiver = new EventHandlerReceiver(new Handler());
        eventHandlerReceiver.setListener(this);
    }

    public EventHandlerReceiver getEventHandlerReceiver() {
        return eventHandlerReceiver;
    }

    public final void addListener(IComProtocolManagerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IComProtocolManagerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static ComProtocolManager getInstance() {
        if (comProtocolManagerInstance == null) {
            comProtocolManagerInstance = new ComProtocolManager();
        }
        return comProtocolManagerInstance;
    }

    /**
     * A null client, meaning none was ever created, and an IOException are both ignored, so this
     * can be called in any state.
     */
    public void stop() {
        try {
            tcpClient.close();
        } catch (IOException | NullPointerException ignored) {
        }
    }

    @Override
    public void onGetEventsCount(long n) {
        if (n > 0) {
            Log.i(TAG, n + " events to send");
            if (isSocketClosed()) {
                // Create socket only to send frame
                tcpClient = new TCPClient(socketHandler, Preferences.getServerIp(), Preferences.getServerPort(), ProParameters.getInstance(App.getContext()).getServerCloseTimeout());
                tcpClient.execute();
            }

        } else {
            Log.i(TAG, "no event to send");
        }
    }

    @Override
    public void onGetHighPriorityEventsCount(long n) {
        if (n > 0) {
            Log.i(TAG, n + " high priority events to send");
            if (isSocketClosed()) {
                // Create socket only to send frame
                tcpClient = new TCPClient(socketHandler, Preferences.getServerIp(), Preferences.getServerPort(), ProParameters.getInstance(App.getContext()).getServerCloseTimeout());
                tcpClient.execute();
            }

        } else {
            Log.i(TAG, "no high priority event to send");
        }
    }

    /**
     * A client whose task is PENDING or RUNNING counts as open; a new one is built only when there
     * is none or its task has FINISHED.
     */
    public boolean isSocketClosed() {
        return tcpClient == null || (tcpClient.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Receives TCPClient status messages: message.what selects the step and message.obj carries
     * the address or the received bytes. It returns true for handled codes and false for others,
     * so the Handler's own handleMessage sees those.
     */
    private Handler socketHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Log.i(TAG, "handle message from SocketTask: " + message.what);
            switch (message.what) {
                case TCPClient.MESSAGE_SOCKET_CONNECTING:
                    Log.i(TAG, "socket connecting to " + message.obj + " ...");
                    break;

                case TCPClient.MESSAGE_SOCKET_CONNECTED:
                    Log.i(TAG, "socket connected");

                    // Try to send event
                    EventHandler.loadEvent(App.getContext(), eventHandlerReceiver);
                    break;

                case TCPClient.MESSAGE_SOCKET_CLOSED:
                    Log.i(TAG, "socket closed");

                    // Values below 5 are read as minutes and 5 or more as seconds: 2 gives 2 *
                    // 60000 = 120000 ms, 30 gives 30 * 1000 = 30000 ms.
                    if (ProParameters.getInstance(App.getContext()).getServerFailTimeInterval() < 5) {
                        startTimer(ProParameters.getInstance(App.getContext()).getServerFailTimeInterval() * 60000); // minutes
                    } else {
                        startTimer(ProParameters.getInstance(App.getContext()).getServerFailTimeInterval() * 1000); // seconds
                    }

                    // If high-priority events remain, onGetHighPriorityEventsCount reconnects at
                    // once; other events wait for the timer's getEventsCount.
                    EventHandler.getHighPriorityEventsCount(App.getContext(), eventHandlerReceiver);
                    break;

                case TCPClient.MESSAGE_SOCKET_WRITTEN:
                    // Data have been sent
                    Log.i(TAG, "socket written");
                    break;

                case TCPClient.MESSAGE_SOCKET_RECEIVED:
                    Log.i(TAG, "socket data are received");

                    // Check if received frame is complete
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // Concatenate previous frame
                        baos.write(rxFrame);

                        // Concatenate current frame
                        byte[] frame = (byte[]) message.obj;
                        baos.write(frame);

                        // Update last frame with current frame
                        rxFrame = baos.toByteArray();
                        baos.close();

                        // Convert frame in command
                        FrameConverter frameConverter = new FrameConverter(App.getContext());
                        // An empty list means no complete command yet, and rxFrame is kept for the
                        // next read.
                        List<String> frames = frameConverter.from(rxFrame);

                        // If complete frame has been received
                        if (frames.size() > 0) {
                            // Clear frame
                            rxFrame = new byte[0];
                            for (String command : frames) {
                                Log.i(TAG, "command received : " + command);
                                if (listeners.isEmpty()) {
                                    Log.i(TAG, "No listener registered !");
                                }
                                synchronized (listeners) {
                                    for (IComProtocolManagerListener listener : listeners) {
                                        Log.i(TAG, "listener " + listener);
                                        listener.onDataReceived(command);
                                    }
                                }
                            }

                            // Check if server frame with "OK" has been received
                            if (frames.contains("OK")) {
                                // With no client, or when its address equals the fixed host name
                                // tested here, the next event is loaded without any deletion;
                                // otherwise the acknowledged event is deleted and onEventDeleted
                                // loads the next one.
                                if (tcpClient == null || tcpClient.getAddress().equals("server.example")) {
                                    // And send another one if other event exist
                                    EventHandler.loadEvent(App.getContext(), eventHandlerReceiver);
                                } else {
                                    EventHandler.deleteEvent(App.getContext(), eventId, eventHandlerReceiver);
                                }
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case TCPClient.MESSAGE_SOCKET_ERROR:
                    Log.i(TAG, "socket error");

                    // Every registered listener is told of the error; no retry is scheduled here,
                    // because that is done on MESSAGE_SOCKET_CLOSED.
                    synchronized (listeners) {
                        for (IComProtocolManagerListener listener : listeners) {
                            listener.onErrorDetected();
                        }
                    }
                    break;

                default:
                    return false;
            }
            return true;
        }
    });

    @Override
    public void onEventLoaded(Event event) {
        if (event != null) {
            Log.i(TAG, "event " + event.getType() + " with id=" + event.getId() + " loaded from database events table");

            // With no live client the event is not sent now; the new connection's
            // MESSAGE_SOCKET_CONNECTED loads it again.
            if (isSocketClosed()) {
                // Create socket only to send frame
                tcpClient = new TCPClient(socketHandler, Preferences.getServerIp(), Preferences.getServerPort(), ProParameters.getInstance(App.getContext()).getServerCloseTimeout());
                tcpClient.execute();
            } else {
                // The client is connected to an address other than the current server IP
                // preference, so it is closed and the event is reloaded to go to the preferred
                // server.
                if (!tcpClient.getAddress().equals(Preferences.getServerIp())) {
                    try {
                        tcpClient.close();
                    } catch (IOException ex) {
                        // already closed
                    }
                    // load again with correct server IP
                    EventHandler.loadEvent(App.getContext(), eventHandlerReceiver);

                } else {
                    // Send frame to server
                    FrameConverter frameConverter = new FrameConverter(App.getContext());
                    try {
                        // A conversion failure deletes the event so one bad record does not stop
                        // the queue; the deletion callback then loads the next event.
                        byte[] bytes = frameConverter.toBytes(event);
                        try {
                            tcpClient.send(bytes);
                            // Recorded only after send returns, so an OK reply deletes this event;
                            // a failed send leaves eventId pointing at the previous one.
                            eventId = event.getId();

                        } catch (IOException | NullPointerException ignored) {
                        }

                    } catch (PackageManager.NameNotFoundException | IOException e) {
                        e.printStackTrace();

                        // Delete event
                        Log.i(TAG, "event error !");
                        EventHandler.deleteEvent(App.getContext(), event.getId(), eventHandlerReceiver);
                    }
                }
            }

        } else {
            Log.i(TAG, "no event loaded from database events table");
            try {
                // No event left to send: the connection is closed, and a null client or an already
                // closed socket is ignored.
                tcpClient.close();
            } catch (IOException | NullPointerException ex) {
                // The socket is already closed
                Log.i(TAG, "socket already closed");
            }
        }
    }

    @Override
    public void onEventSaved() {
        // Send event to server if socket is closed
        Log.i(TAG, "event saved in database events table");
        // A newly saved event opens a connection when none is live.
        if (isSocketClosed()) {
            // Create socket only to send frame
            tcpClient = new TCPClient(socketHandler, Preferences.getServerIp(), Preferences.getServerPort(), ProParameters.getInstance(App.getContext()).getServerCloseTimeout());
            tcpClient.execute();
        }
    }

    @Override
    public void onEventDeleted() {
        // Check next event to send
        Log.i(TAG, "event deleted from database events table");
        // Continues the send loop after an acknowledged or unconvertible event is removed.
        EventHandler.loadEvent(App.getContext(), eventHandlerReceiver);
    }

    @Override
    public void onTagEventsDeleted() {

    }

    @Override
    public void onEventError() {

    }

    /**
     * Arms a countdown of timeout_msec whose only work is a getEventsCount call when it finishes,
     * and whose onTick does nothing. Any earlier timer is cancelled first, so repeated socket
     * closes restart the wait instead of stacking checks.
     */
    private void startTimer(int timeout_msec) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(timeout_msec, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timeout for check if events must be sent is triggered");
                EventHandler.getEventsCount(App.getContext(), eventHandlerReceiver);
            }
        }.start();
    }
}
