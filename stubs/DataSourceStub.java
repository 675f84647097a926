/*
 * Stand-in for the data-source server, which can't be had here. It serves, on 127.0.0.1, the path
 * of the app's data_source_orl setting (/synopsis.zip) as a zip holding one entry, the given info
 * file, read anew on each request with its TimeSinceEpoch= line set to the current epoch seconds.
 *
 * Run: java stubs/DataSourceStub.java <info file> [port, default 8642]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataSourceStub {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/DataSourceStub.java <info file> [port]");
            System.exit(2);
        }
        final Path infoFile = Path.of(args[0]);
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8642;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/synopsis.zip", exchange -> {
            byte[] body;
            try {
                body = zip(infoFile);
            } catch (Exception e) {
                body = new byte[0];
            }
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + infoFile + " at http://127.0.0.1:" + port + "/synopsis.zip");
    }

    /** The info file with a fresh TimeSinceEpoch=, zipped as a single entry. */
    static byte[] zip(Path infoFile) throws Exception {
        String text = Files.readString(infoFile, StandardCharsets.ISO_8859_1)
                .replaceAll("(?m)^TimeSinceEpoch=.*$", "TimeSinceEpoch=" + System.currentTimeMillis() / 1000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(infoFile.getFileName().toString()));
            zip.write(text.getBytes(StandardCharsets.ISO_8859_1));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
