package com.rendario.tyjfjy;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that decide what
 * comes next, and the describing fields a saved list keeps. Screens build it from their resource
 * arrays through PlaylistExpander; the playlist managers save and load it through PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the list moves on: MANUAL is the user's next, COMPLETED a track that played out. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String image;
    /** Asset folder that the list's asset tracks live in; empty for none. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** Play order: order[k] is the item index played k-th. The identity unless shuffled. */
    private int[] order;
    private int currentIndex;
    private static final Random random = new Random();

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when there is none. A
     * track that played out stays current under ONE_TRACK; past the last track the list wraps
     * under ALL_TRACKS or for the user's own next, and otherwise ends.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        int position = positionInOrder() + 1;
        if (position >= order.length) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = positionInOrder() - 1;
        if (position < 0) {
            position = order.length - 1;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /** Draws a new play order that starts at the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int k = 0;
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
    }

    /** The index of the item played k-th under the current shuffle mode. */
    private int orderAt(int k) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
    }

    private int positionInOrder() {
        for (int k = 0; k < order.length; k++) {
            if (orderAt(k) == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    /** Same list: equal id and the same tracks, in any order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || id == null || !id.equals(other.id) || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /** The same instance, not only an equal list. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (!isSameAs(other)) {
            return false;
        }
        for (int k = 0; k < order.length; k++) {
            if (!items.get(orderAt(k)).matches(other.items.get(other.orderAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Kept for the screens that call it before comparing lists; a playlist holds no state shared
     * between instances, so there is nothing to bring in line.
     */
    public static void syncState() {
    }

    /** True when any track type in the arrays is a remote playlist that has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays, fetching and reading each remote
     * playlist (.m3u or .pls) into its tracks. It may be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String path;
        public String title;
        public String description;
        public String author;
        public String category;
        public String image;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String path, String title) {
            this.path = path;
            this.title = title;
        }

        /** Takes the tracks as the arrays give them, with no expanding. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromName(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each remote playlist by the entries it lists. A playlist that
         * cannot be fetched or read leaves nothing built: build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(readRemotePlaylist(files[i], at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                items.clear();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The built list, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(path, title, items);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.folder = path != null && path.indexOf('/') > 0 ?
                    path.substring(0, path.indexOf('/')) : "";
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        private List<AudioItem> readRemotePlaylist(String url, String description)
                throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                String text = readAll(connection.getInputStream());
                return parsePlaylist(text, description);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads a PLS ([playlist] with FileN, TitleN, LengthN) or an M3U (one URL a line,
         * #EXTINF:length,title before it; other lines are skipped). A length of -1 marks a live
         * stream. A text that lists no track is not a playlist.
         */
        static List<AudioItem> parsePlaylist(String text, String description) throws IOException {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line = reader.readLine();
            while (line != null && line.trim().length() == 0) {
                line = reader.readLine();
            }
            if (line != null && line.trim().equalsIgnoreCase("[playlist]")) {
                List<String[]> fields = new ArrayList<String[]>();
                for (line = reader.readLine(); line != null; line = reader.readLine()) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        fields.add(new String[] {line.substring(0, eq).trim().toLowerCase(),
                                line.substring(eq + 1).trim()});
                    }
                }
                for (int n = 1; ; n++) {
                    String file = field(fields, "file" + n);
                    if (file == null) {
                        break;
                    }
                    String title = field(fields, "title" + n);
                    boolean live = "-1".equals(field(fields, "length" + n));
                    entries.add(entry(file, title, description, live));
                }
            } else {
                String title = null;
                Boolean live = null;
                for (; line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = comma > 0 ? line.substring(8, comma).trim() :
                                line.substring(8).trim();
                        live = length.startsWith("-");
                        title = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.contains("://") && !line.startsWith("#")) {
                        entries.add(entry(line, title, description,
                                live != null ? live : !hasSoundFileName(line)));
                        title = null;
                        live = null;
                    }
                }
            }
            if (entries.isEmpty()) {
                throw new IOException("Not a playlist");
            }
            return entries;
        }

        private static AudioItem entry(String uri, String title, String description,
                                       boolean live) {
            return new AudioItem(uri, title == null || title.length() == 0 ? uri : title,
                    description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
        }

        private static boolean hasSoundFileName(String uri) {
            String lower = uri.toLowerCase();
            return lower.endsWith(".mp3") || lower.endsWith(".ogg") || lower.endsWith(".wav") ||
                    lower.endsWith(".m4a") || lower.endsWith(".aac") || lower.endsWith(".flac");
        }

        private static String field(List<String[]> fields, String key) {
            for (String[] f : fields) {
                if (f[0].equals(key)) {
                    return f[1];
                }
            }
            return null;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's files. open() reads the
     * file and its time; read() turns it into a playlist. The state may be set to CANCELLED from
     * another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the opened file was last written, in milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.IDLE;
        }

        /** Reads the named file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            try {
                InputStream in = new FileInputStream(file);
                try {
                    json = readAll(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file opened");
            }
            try {
                JSONObject o = new JSONObject(json);
                JSONArray array = o.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    list.add(item);
                }
                Playlist p = new Playlist(o.getString("id"), o.optString("title"), list);
                p.description = o.optString("description", null);
                p.author = o.optString("author", null);
                p.category = o.optString("category", null);
                p.image = o.optString("image", null);
                p.folder = o.optString("folder", "");
                p.setCurrentIndex(o.optInt("currentIndex", 0));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor to the named file. */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("category", playlist.category);
                o.put("image", playlist.image);
                o.put("folder", playlist.folder);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    array.put(t);
                }
                o.put("items", array);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
