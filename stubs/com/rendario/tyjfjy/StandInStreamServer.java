package com.rendario.tyjfjy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a Shoutcast v1 stream server, on 127.0.0.1: GET /7.html answers the status page
 * from its own state (current, peak and unique listeners counted from its stream connections,
 * its maximum, its bitrate and song title); any other GET streams its sound, over and over, until
 * the listener leaves. Run it by hand with
 * {@code java com.rendario.tyjfjy.StandInStreamServer stubs/www/audio/chime.wav 18000}.
 */
public class StandInStreamServer {
    private final ServerSocket socket;
    private final Thread thread;
    private final byte[] sound;
    private final int maxListeners;
    private final int bitrate;
    private volatile String songTitle;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    public StandInStreamServer(byte[] sound, int port, int maxListeners, int bitrate,
                               String songTitle) throws IOException {
        this.sound = sound;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(client);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // A closed server ends the loop.
                    }
                }
            }
        }, "StandInStreamServer:" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    /** Closes the server and returns once its port is free again. */
    public void stop() throws IOException {
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The status page: current, status, peak, max, unique listeners, bitrate, song title. */
    synchronized String statusPage() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners +
                "," + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private void answer(Socket client) {
        try {
            try {
                String path = StandInWebServer.requestPath(client.getInputStream());
                OutputStream out = client.getOutputStream();
                if ("/7.html".equals(path)) {
                    byte[] page = statusPage().getBytes("UTF-8");
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " +
                            page.length + "\r\n\r\n").getBytes("US-ASCII"));
                    out.write(page);
                    out.flush();
                    return;
                }
                synchronized (this) {
                    currentListeners++;
                    peakListeners = Math.max(peakListeners, currentListeners);
                    uniqueListeners.add(client.getInetAddress().getHostAddress());
                }
                try {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + bitrate +
                            "\r\nicy-name: " + songTitle + "\r\n\r\n").getBytes("UTF-8"));
                    while (!socket.isClosed()) {
                        out.write(sound);
                        out.flush();
                        // Paced at the bitrate (kbit/s), as a live stream comes.
                        Thread.sleep(Math.max(10, sound.length * 8L / bitrate));
                    }
                } finally {
                    synchronized (this) {
                        currentListeners--;
                    }
                }
            } finally {
                client.close();
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInStreamServer(Files.readAllBytes(new File(args[0]).toPath()),
                Integer.parseInt(args[1]), 32, 128, "Tone radio");
        Thread.currentThread().join();
    }
}
