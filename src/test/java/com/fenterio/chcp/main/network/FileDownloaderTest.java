package com.fenterio.chcp.main.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterio.chcp.main.model.ManifestFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String url;
    /** Bodies served with 200 by path; other paths get 404. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final Map<String, String> lastRequestHeaders = new ConcurrentHashMap<>();
    private volatile HttpHandler handler = exchange -> {
        byte[] body = served.get(exchange.getRequestURI().getPath());
        send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    };

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestHeaders().forEach((name, values) -> lastRequestHeaders.put(name, values.get(0)));
            handler.handle(exchange);
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadSavesBytesReplacingOldFileAndSendsHeaders() throws Exception {
        served.put("/a.js", bytes("new content"));
        File target = new File(temp.getRoot(), "missing/dir/a.js");

        FileDownloader.download(url + "/a.js", target.getPath(), null, Collections.singletonMap("X-Token", "secret"));
        assertEquals("new content", read(target));
        assertEquals("secret", lastRequestHeaders.get("X-token"));

        served.put("/a.js", bytes("v2"));
        FileDownloader.download(url + "/a.js", target.getPath(), null, null);
        assertEquals("v2", read(target));
    }

    @Test(expected = FileNotFoundException.class)
    public void downloadThrowsOnHttpError() throws Exception {
        FileDownloader.download(url + "/absent.js", new File(temp.getRoot(), "absent.js").getPath(), null, null);
    }

    @Test
    public void downloadFilesOldFetchesEachManifestFile() throws Exception {
        served.put("/www/index.html", bytes("<html/>"));
        served.put("/www/js/app.js", bytes("app();"));
        File folder = temp.newFolder("content");

        FileDownloader.downloadFiles_old(folder.getPath(), url + "/www/",
                Arrays.asList(new ManifestFile("index.html", "h1"), new ManifestFile("js/app.js", "h2")), null);

        assertEquals("<html/>", read(new File(folder, "index.html")));
        assertEquals("app();", read(new File(folder, "js/app.js")));
    }

    @Test
    public void downloadFilesUnpacksZipWithoutWwwRoot() throws Exception {
        served.put("/www.zip", zip("www/", "", "www/index.html", "<html/>", "www/js/app.js", "app();"));
        File folder = temp.newFolder("content");

        FileDownloader.downloadFiles(folder.getPath(), url + "/www", null, null);

        assertEquals("<html/>", read(new File(folder, "index.html")));
        assertEquals("app();", read(new File(folder, "js/app.js")));
        assertFalse(new File(folder, "temp_download.zip").exists());
    }

    @Test
    public void downloadFilesRefusesEntryOutsideFolder() throws Exception {
        served.put("/www.zip", zip("../x", "evil"));
        File folder = temp.newFolder("content");

        try {
            FileDownloader.downloadFiles(folder.getPath(), url + "/www", null, null);
            fail("an entry outside the folder was accepted");
        } catch (IOException expected) {
            assertFalse(new File(temp.getRoot(), "x").exists());
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] bytes(String text) {
        return text.getBytes(UTF_8);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /** A zip of the given entry names and texts; a name ending in / is a folder. */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(bytes(namesAndTexts[i + 1]));
            }
        }
        return bytes.toByteArray();
    }
}
