/*
 * Stand-in for the AAC decoder library's IcyURLStreamHandler (stubs/aacdecoder): opens icy://
 * URLs, whose servers may answer "ICY 200 OK" instead of an HTTP status line.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new IcyURLConnection(url);
    }

    private static class IcyURLConnection extends URLConnection {
        private final Map<String, String> headers = new HashMap<>();
        private InputStream in;

        IcyURLConnection(URL url) {
            super(url);
        }

        @Override
        public synchronized void connect() throws IOException {
            if (connected) return;
            Socket socket = new Socket(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
            StringBuilder request = new StringBuilder("GET ")
                    .append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.0\r\n")
                    .append("Host: ").append(url.getHost()).append("\r\n");
            for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet())
                for (String value : e.getValue()) request.append(e.getKey()).append(": ").append(value).append("\r\n");
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            in = new BufferedInputStream(socket.getInputStream());
            String status = readLine();
            if (!status.matches("(ICY|HTTP/1\\.[01]) 200\\b.*")) {
                socket.close();
                throw new IOException("Server answered: " + status);
            }
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            connected = true;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) if (b != '\r') line.write(b);
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        @Override
        public String getHeaderField(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return in;
        }
    }
}
