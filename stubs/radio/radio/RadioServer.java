/*
 * Stand-in for an internet radio station (stubs/radio): a small ICY stream server on localhost.
 * It answers each request with icy-name and icy-genre headers, then serves a file's bytes in a
 * loop at 128 kbit/s, with an icy-metaint block carrying StreamTitle after every METAINT bytes
 * when the client asks for metadata. Given no file, it sends its headers and no audio.
 */
package radio;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RadioServer implements Closeable {

    public static final int METAINT = 8192, KBPS = 128;

    private final ServerSocket server;
    private final byte[] audio;
    private final String name, genre, title;

    /** port 0 takes a free port; file null serves no audio. */
    public RadioServer(int port, String file, String name, String genre, String title) throws IOException {
        this.audio = file == null ? null : Files.readAllBytes(Paths.get(file));
        this.name = name;
        this.genre = genre;
        this.title = title;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "RadioServer");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                start(() -> serve(client));
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            boolean metadata = false;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
                metadata |= line.toLowerCase().matches("icy-metadata:\\s*1");
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name + "\r\nicy-genre: " + genre
                    + "\r\nicy-br: " + KBPS + "\r\n" + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (audio == null) {
                while (in.read() >= 0) ;
                return;
            }
            byte[] block = new byte[METAINT];
            for (int pos = 0; ; ) {
                for (int i = 0; i < METAINT; i++) block[i] = audio[pos++ % audio.length];
                out.write(block);
                if (metadata) out.write(metadataBlock());
                out.flush();
                Thread.sleep(METAINT * 8L / KBPS);
            }
        } catch (IOException | InterruptedException gone) {
        }
    }

    private byte[] metadataBlock() {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int length = (text.length + 15) / 16;
        byte[] block = new byte[1 + length * 16];
        block[0] = (byte) length;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) if (b != '\r') line.append((char) b);
        return line.toString();
    }
}
