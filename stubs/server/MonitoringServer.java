// Stand-in for the monitoring server (event frames over TCP), which cannot be had here: a plain program on loopback.
//
//   java stubs/server/MonitoringServer.java <port> [--pro file] [--loneworker file] [--menu file] [--mdm file]
//                                                  [--scales file] [--send 'COMMAND[#...]'] ...
//
// Frames both ways: STX, payload length in bytes as 9 digits, TAB, UTF-8 payload, ETX. Every frame received is printed
// and answered with exactly one frame holding OK#; a GETUTCTIME frame gets UTCTIME=<yyyyMMddHHmmssSS UTC># in front
// of it. Settings files (CONFIGPRO=<base64 length>,<base64>#..., scales.xml raw as MODEACCGLOBAL=<xml>#) and --send
// commands (TIMER=, IP=, SPEECH=, TRACKING=, LICENSE=, FINISH...) wait in a queue and all go once, after the OK#
// of the next answer. From a test: new MonitoringServer(0, options...), getPort(), send(...), frames, close().

package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitoringServer implements Closeable {

    private static final int STX = 2;
    private static final int ETX = 3;
    private static final Map<String, String> FILE_COMMANDS = Map.of("--pro", "CONFIGPRO", "--loneworker", "CONFIGLONEWORKER",
            "--mdm", "CONFIGMDM", "--menu", "CONFIGMENU", "--scales", "MODEACCGLOBAL");

    // Payloads of the frames received, in order
    public final List<String> frames = new CopyOnWriteArrayList<>();

    private final Queue<String> pending = new ConcurrentLinkedQueue<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;

    public MonitoringServer(int port, String... options) throws IOException {
        for (int i = 0; i + 1 < options.length; i += 2) {
            if (options[i].equals("--send")) {
                send(options[i + 1]);
            } else {
                sendFile(options[i], Path.of(options[i + 1]));
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "MonitoringServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    // Queues commands for the next answer; a missing final '#' is added
    public void send(String commands) {
        pending.add(commands.endsWith("#") ? commands : commands + "#");
    }

    // Queues a settings file under its option name: --pro, --loneworker, --mdm, --menu or --scales
    public void sendFile(String option, Path file) throws IOException {
        String name = FILE_COMMANDS.get(option);
        if (name == null) {
            throw new IllegalArgumentException("unknown option " + option);
        }
        byte[] bytes = Files.readAllBytes(file);
        if (name.equals("MODEACCGLOBAL")) {
            send(name + "=" + new String(bytes, StandardCharsets.UTF_8));
        } else {
            String base64 = Base64.getEncoder().encodeToString(bytes);
            send(name + "=" + base64.length() + "," + base64);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    public static byte[] frame(String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(String.format(Locale.ROOT, "%c%09d\t", STX, bytes.length).getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(bytes);
        out.write(ETX);
        return out.toByteArray();
    }

    // yyyyMMddHHmmss and hundredths of a second, in UTC: the 16 characters the app parses with yyyyMMddHHmmssSS
    public static String utcTime() {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(now)) + String.format(Locale.ROOT, "%02d", now % 1000 / 10);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "MonitoringServer-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        System.out.println("connection from " + socket.getRemoteSocketAddress());
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != STX) {
                    continue;
                }
                byte[] head = new byte[10];
                in.readFully(head);
                byte[] payload = new byte[Integer.parseInt(new String(head, 0, 9, StandardCharsets.US_ASCII))];
                in.readFully(payload);
                in.read();
                String frame = new String(payload, StandardCharsets.UTF_8);
                frames.add(frame);
                System.out.println("<- " + frame);
                String answer = answer(frame);
                System.out.println("-> " + answer);
                out.write(frame(answer));
                out.flush();
            }
        } catch (IOException | NumberFormatException e) {
            System.out.println("connection error: " + e);
        }
        sockets.remove(socket);
        System.out.println("connection closed");
    }

    // UTCTIME goes before OK: the app asks for it again on an OK while it has no time yet
    private String answer(String frame) {
        StringBuilder answer = new StringBuilder();
        if (Arrays.asList(frame.split("#")).contains("GETUTCTIME")) {
            answer.append("UTCTIME=").append(utcTime()).append('#');
        }
        answer.append("OK#");
        for (String commands; (commands = pending.poll()) != null; ) {
            answer.append(commands);
        }
        return answer.toString();
    }

    public static void main(String[] args) throws Exception {
        MonitoringServer server = new MonitoringServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("monitoring server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
