package net.vallara.example;

import com.sun.net.httpserver.HttpServer;

import net.vallara.SelmeTra;
import net.vallara.goldeneye.config.AcbAdConfigManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The example's theme host: serves a theme folder, zipped, from a server on 127.0.0.1 and sets
 * its address as the placement's customUiRemoteUrl in the ad config, as a config server would.
 * Script line: {@code theme PLACEMENT FOLDER}.
 */
final class ThemeServer {
    /**
     * Not meant to be instantiated; serve is the only entry point.
     */
    private ThemeServer() {
    }

    /**
     * The argument splits at its first run of whitespace into the placement name and the folder
     * path, so the path may contain spaces. A line with only a name throws at parts[1].
     */
    static void serve(String argument) throws Exception {
        String[] parts = argument.split("\\s+", 2);
        // The zip is built once before the server starts, so every request gets the same bytes and
        // later edits to the folder are not served.
        final byte[] zip = zip(new File(parts[1]));
        // Port 0 lets the system choose a free port, which is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/theme.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
            System.out.println("  theme server sent " + zip.length + " bytes of " + parts[1]);
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/theme.zip";
        JSONObject settings = new JSONObject().put(parts[0],
                new JSONObject().put("customUiRemoteUrl", new JSONObject().put("default", url)));
        AcbAdConfigManager.setConfigJson(RuntimeEnvironment.getApplication(), SelmeTra.CONFIG_NAME, settings.toString());
        System.out.println("  serving " + parts[1] + " at " + url);
    }

    /**
     * Only the folder's top-level files become entries, in listFiles order. A subfolder makes
     * readAllBytes throw, and a path that is not a folder makes listFiles return null.
     */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
