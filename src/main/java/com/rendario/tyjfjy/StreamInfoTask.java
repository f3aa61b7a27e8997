package com.rendario.tyjfjy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (/7.html on the stream's host and
 * port) in the background. The listener gets onLoaded with the status, or onError with the stream
 * uri and a code and then onLoaded with empty metadata: -1 when the answer is not a status page,
 * -2 when the server cannot be reached or refuses, -3 when the page's values cannot be read.
 */
public class StreamInfoTask extends PendingTask<String, StreamMetadata> {

    public interface ChoiceListener {
        void onLoaded(StreamMetadata metadata);

        void onError(String uri, int code);
    }

    private final ChoiceListener listener;
    private String uri;
    private int errorCode;

    public StreamInfoTask(ChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // Shoutcast servers answer the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -2;
                    return null;
                }
                String page = Playlist.readAll(connection.getInputStream());
                if (!page.toLowerCase().contains("<body>")) {
                    errorCode = -1;
                    return null;
                }
                StreamMetadata metadata = StreamMetadata.parse(page);
                if (metadata == null) {
                    errorCode = -3;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onLoaded(metadata);
    }
}
