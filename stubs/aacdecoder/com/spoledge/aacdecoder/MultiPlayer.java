/*
 * Stand-in for the AAC decoder library's MultiPlayer (stubs/aacdecoder). It does the stream's
 * work: opens the URL with "Icy-MetaData: 1" on its own thread, reports the ICY headers and the
 * in-stream metadata, and reports each block of audio bytes as it arrives. Decoding and sound
 * output belong to the device and are not rebuilt, so no decoder performance is measured (perf 0).
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

    private static final String[] ICY_HEADERS = {"icy-name", "icy-genre", "icy-url", "icy-description"};
    private static final Pattern METADATA = Pattern.compile("(\\w+)='(.*?)';");

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private Play current;

    /**
     * decodeBufferCapacityMs is ignored in this stub, which decodes nothing; the library's
     * MultiPlayer uses it to size its decode buffer.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    public synchronized void playAsync(String url) {
        current = new Play(url);
        new Thread(current, "MultiPlayer").start();
    }

    /** Stops the stream; a read that waits is unblocked by closing its stream. */
    public synchronized void stop() {
        if (current != null) current.stop();
        current = null;
    }

    private class Play implements Runnable {
        private final String url;
        private volatile boolean stopped;
        private volatile InputStream in;

        Play(String url) {
            this.url = url;
        }

        void stop() {
            stopped = true;
            close();
        }

        private void close() {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setRequestProperty("Icy-MetaData", "1");
                in = conn.getInputStream();
                if (stopped) throw new InterruptedIOException("Stopped while connecting");
                callback.playerStarted();
                for (String key : ICY_HEADERS) {
                    String value = conn.getHeaderField(key);
                    if (value != null) callback.playerMetadata(key, value);
                }
                int metaint = conn.getHeaderFieldInt("icy-metaint", 0);
                int kbps = conn.getHeaderFieldInt("icy-br", 128);
                byte[] buf = new byte[4096];
                int untilMeta = metaint;
                int n;
                while ((n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length)) >= 0) {
                    // Here isPlaying is always true, and the buffer level is estimated from the
                    // bytes just read at the icy-br rate (4096 bytes at 128 kbit/s gives 256 ms,
                    // capped at capacity). The library instead reports how much decoded audio its
                    // buffer holds.
                    callback.playerPCMFeedBuffer(true, Math.min(n * 8 / kbps, audioBufferCapacityMs), audioBufferCapacityMs);
                    untilMeta -= n;
                    if (metaint > 0 && untilMeta == 0) {
                        readMetadata();
                        untilMeta = metaint;
                    }
                }
            } catch (Throwable t) {
                if (!stopped) {
                    close();
                    callback.playerException(t);
                    return;
                }
            }
            close();
            callback.playerStopped(0);
        }

        private void readMetadata() throws IOException {
            int length = in.read() * 16;
            if (length < 0) throw new IOException("Stream ended in its metadata");
            byte[] block = new byte[length];
            for (int off = 0; off < length; ) {
                int n = in.read(block, off, length - off);
                if (n < 0) throw new IOException("Stream ended in its metadata");
                off += n;
            }
            Matcher m = METADATA.matcher(new String(block, StandardCharsets.UTF_8));
            while (m.find()) callback.playerMetadata(m.group(1), m.group(2));
        }
    }
}
