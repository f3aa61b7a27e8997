package com.rendario.tyjfjy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web server that serves the screens' remote playlists and sound files: a small
 * HTTP/1.0 server on 127.0.0.1 that answers GET with the files under its folder (stubs/www) and
 * with what put() gives it, 404 for anything else. Run it by hand with
 * {@code java com.rendario.tyjfjy.StandInWebServer stubs/www 18080}.
 */
public class StandInWebServer {
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final ServerSocket socket;
    private final Thread thread;

    public StandInWebServer(File root, int port) throws IOException {
        if (root != null) {
            addFolder(root, "");
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "StandInWebServer:" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves body at path (such as /playlists/tones.m3u) with the content type given. */
    public void put(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
    }

    /** Answers 404 for path from now on. */
    public void remove(String path) {
        bodies.remove(path);
        types.remove(path);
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

    private void addFolder(File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String path = prefix + "/" + file.getName();
            if (file.isDirectory()) {
                addFolder(file, path);
            } else {
                put(path, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static String typeOf(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return "text/html";
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    String path = requestPath(client.getInputStream());
                    byte[] body = path == null ? null : bodies.get(path);
                    OutputStream out = client.getOutputStream();
                    if (body == null) {
                        out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    } else {
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + types.get(path) +
                                "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
                        out.write(body);
                    }
                    out.flush();
                } finally {
                    client.close();
                }
            } catch (IOException e) {
                // A closed server ends the loop; a broken client is dropped.
            }
        }
    }

    /** Reads the request head and gives the path of its GET line, or null. */
    static String requestPath(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        String[] request = head.toString().split(" ");
        return request.length > 1 && request[0].equals("GET") ? request[1] : null;
    }

    public static void main(String[] args) throws Exception {
        new StandInWebServer(new File(args[0]), Integer.parseInt(args[1]));
        Thread.currentThread().join();
    }
}
