/*
 * Runs one TCP session on an AsyncTask thread: it connects, then alternates between writing bytes
 * queued by send and reading replies with a one-second read timeout. Each stage is reported to the
 * caller's Handler as a Message whose what is one of the MESSAGE_SOCKET codes, with the address
 * string or the bytes written or received as obj. The session ends after timeout rounds in a row
 * without sending, or on an IOException. onPostExecute then closes everything and posts
 * MESSAGE_SOCKET_CLOSED.
 */
package com.miverel.esafemepro.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.miverel.esafemepro.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class TCPClient extends AsyncTask<Void, byte[], Boolean> {

    private static final String TAG = TCPClient.class.getSimpleName();
    public static final int MESSAGE_SOCKET_CONNECTING = 140;
    public static final int MESSAGE_SOCKET_CONNECTED = 141;
    public static final int MESSAGE_SOCKET_CLOSED = 142;
    public static final int MESSAGE_SOCKET_WRITTEN = 143;
    public static final int MESSAGE_SOCKET_RECEIVED = 144;
    public static final int MESSAGE_SOCKET_ERROR = 145;

    private static final int TIMEOUT_READ_SOCKET_MS = 1000;
    private final Handler handler;
    private final int port;
    private final int timeout;
    private final String address;
    /**
     * The outgoing queue is shared between send, called from other threads, and the background
     * loop, and both lock on this object.
     */
    private ByteArrayOutputStream dataOutStream;
    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;

    public TCPClient(Handler handler, String address, int port, int timeout) {
        super();
        this.handler = handler;
        this.address = address;
        this.port = port;
        this.timeout = timeout;
        this.dataOutStream = new ByteArrayOutputStream();
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        Log.i(TAG, "In do in background");

        try {
            InetAddress serverAddr = InetAddress.getByName(address);

            Log.i(TAG, "Connecting to " + address + ":" + port + " ...");
            // The Socket constructor connects here and blocks. CONNECTING is posted once it
            // returns, and CONNECTED follows after the streams exist.
            socket = new Socket(serverAddr, port);
            sendMessage(MESSAGE_SOCKET_CONNECTING, address + ":" + port);

            os = socket.getOutputStream();
            is = socket.getInputStream();

            Log.i(TAG, "Connected to " + address + ":" + port);
            Log.i(TAG, "In/out streams created");
            sendMessage(MESSAGE_SOCKET_CONNECTED, null);

            byte[] data = new byte[1024];
            // Counts the rounds left without a send; a timeout of 0 or below still gives one
            // round. With timeout 5 and a silent peer, each round ends on a 1 s read timeout, so
            // the session lasts about 5 s after the last send.
            int idleRoundsLeft = (timeout > 0 ? timeout : 1);
            // Run loop until the inactivity countdown expires
            do {
                // Is there some data to send ? (send() waits meanwhile, so that nothing queued is reset unsent)
                synchronized (dataOutStream) {
                    if (dataOutStream.size() > 0) {
                        idleRoundsLeft = (timeout > 0 ? timeout : 1);
                        Log.i(TAG, "Data sent : " + new String(dataOutStream.toByteArray()));
                        // Write data
                        os.write(dataOutStream.toByteArray());
                        // Set event
                        sendMessage(MESSAGE_SOCKET_WRITTEN, dataOutStream.toByteArray());
                        // Reset memory stream and remove written data
                        dataOutStream.reset();
                    }
                }
                // Read incoming data until the read times out, the stream ends or data waits to be sent
                try {
                    socket.setSoTimeout(TIMEOUT_READ_SOCKET_MS);

                    int nbReadToData;
                    // The queue is checked before each read, so new outgoing data ends the round,
                    // but only after the current read returns or times out. Each chunk is copied
                    // to its exact length because the buffer is reused. A read of -1 ends the
                    // round at once, so once the peer closes, the remaining rounds pass without
                    // waiting.
                    while (dataOutStream.size() == 0 && (nbReadToData = is.read(data)) > -1) {
                        byte[] dataRcv = Arrays.copyOf(data, nbReadToData);
                        Log.i(TAG, "Data received : " + new String(dataRcv));
                        sendMessage(MESSAGE_SOCKET_RECEIVED, dataRcv);
                    }
                } catch (SocketTimeoutException e) {
                    // Read timeout: go on with the countdown
                }

            } while (--idleRoundsLeft > 0);

        } catch (IOException e) {
            e.printStackTrace();
            // Any connect, read or write failure ends the session. doInBackground still returns
            // true, so errors show up only through this message.
            sendMessage(MESSAGE_SOCKET_ERROR, null);
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(byte[]... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.i(TAG, "In on post execute");
        // Release resources
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendMessage(MESSAGE_SOCKET_CLOSED, null);
        Log.i(TAG, "Socket closed");
    }

    /**
     * Only queues the bytes, which are written at the start of the next loop round. A call made
     * while a batch is being written waits on the stream's lock until reset finishes.
     */
    public void send(byte[] data) throws IOException {
        dataOutStream.write(data);
    }

    /**
     * The null checks let this run before connecting. Closing from another thread while a read is
     * blocked makes that read throw, which leads to the error message.
     */
    public void close() throws IOException {
        Log.i(TAG, "Close socket");
        if (os != null)
            os.close();
        if (is != null)
            is.close();
        if (socket != null)
            socket.close();
    }

    private void sendMessage(int what, Object obj) {
        // Message.obtain reuses pooled messages, and the handler's looper decides which thread
        // processes them.
        Message m = Message.obtain();
        m.what = what;
        m.obj = obj;
        handler.sendMessage(m);
    }
}
