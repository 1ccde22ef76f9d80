/*
 * Tests the downloader against a local HttpServer: single-file download with headers,
 * manifest-driven fetch with hash check, zip download and unpacking, and the progress path that
 * resumes partial zips, drives a dialog and retries after failure. Every request passes one
 * context that records its headers and then calls the handler field, which serves the served map
 * unless a test swaps it. The progress download runs on its own thread, so those tests poll with
 * await while idling the main looper; the shared dialog slot in ActivityManager is cleared after
 * each test.
 */
package com.fenterio.chcp.main.network;

import static com.fenterio.chcp.main.network.DownloadProgressDialogTest.buttonTexts;
import static com.fenterio.chcp.main.network.DownloadProgressDialogTest.buttons;
import static com.fenterio.chcp.main.network.DownloadProgressDialogTest.content;
import static com.fenterio.chcp.main.network.DownloadProgressDialogTest.idle;
import static com.fenterio.chcp.main.network.DownloadProgressDialogTest.texts;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.fenterio.chcp.main.model.ManifestFile;
import com.fenterio.chcp.main.updater.ActivityManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Zip with a www/ folder entry above index.html and js/app.js; unpacking must drop that
     * prefix, as assertUnpacked checks.
     */
    private static final byte[] WWW_ZIP = zip("www/", "", "www/index.html", "<html/>", "www/js/app.js", "app();");

    private HttpServer server;
    private String url;
    /** Bodies served with 200 by path; other paths get 404. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Keeps the first value of each header name; a later request overwrites the names it repeats.
     */
    private final Map<String, String> lastRequestHeaders = new ConcurrentHashMap<>();
    private final HttpHandler serveFiles = exchange -> {
        byte[] body = served.get(exchange.getRequestURI().getPath());
        send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    };
    /**
     * Volatile because tests swap it while the server thread reads it.
     */
    private volatile HttpHandler handler = serveFiles;
    private final Events events = new Events();

    @Before
    public void startServer() throws IOException {
        // Port 0 asks for a free port; the port actually bound is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The server's Headers class stores a name with its first letter upper case and the
            // rest lower case, which is why the token header is looked up as X-token.
            exchange.getRequestHeaders().forEach((name, values) -> lastRequestHeaders.put(name, values.get(0)));
            handler.handle(exchange);
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The dialog slot is static, so it is reset to keep a handed-over dialog out of later
        // tests.
        ActivityManager.setProgressDialog(null);
    }

    @Test
    public void downloadSavesBytesReplacingOldFileAndSendsHeaders() throws Exception {
        served.put("/a.js", bytes("new content"));
        // The parent folders do not exist yet, so download must create them.
        File target = new File(temp.getRoot(), "missing/dir/a.js");

        FileDownloader.download(url + "/a.js", target.getPath(), null, Collections.singletonMap("X-Token", "secret"));
        assertEquals("new content", read(target));
        assertEquals("secret", lastRequestHeaders.get("X-token"));

        // The second download must replace the earlier file, not append to it.
        served.put("/a.js", bytes("v2"));
        FileDownloader.download(url + "/a.js", target.getPath(), null, null);
        assertEquals("v2", read(target));
    }

    @Test(expected = FileNotFoundException.class)
    public void downloadThrowsOnHttpError() throws Exception {
        // A 404 reaches the caller as the FileNotFoundException the HTTP connection throws from
        // its input stream.
        FileDownloader.download(url + "/absent.js", new File(temp.getRoot(), "absent.js").getPath(), null, null);
    }

    @Test
    public void downloadFilesOldFetchesEachManifestFileAndChecksItsHash() throws Exception {
        served.put("/www/index.html", bytes("<html/>"));
        served.put("/www/js/app.js", bytes("app();"));
        File folder = temp.newFolder("content");
        List<ManifestFile> files = Arrays.asList(new ManifestFile("index.html", "7682d345add5f360f96f3c8f359ca5c7"),
                new ManifestFile("js/app.js", "26dfaabc36f43368cf9f4a3898582698"));

        // Each manifest name is fetched below the base URL, so index.html comes from
        // /www/index.html; the given hashes must match the served bodies for this first call to
        // pass.
        FileDownloader.downloadFiles_old(folder.getPath(), url + "/www/", files, null);
        assertUnpacked(folder);

        // Changing a body while the manifest stays the same must fail with an IOException whose
        // message names the expected hash.
        served.put("/www/js/app.js", bytes("app(); // changed"));
        try {
            FileDownloader.downloadFiles_old(folder.getPath(), url + "/www/", files, null);
            fail("a file that does not match its hash was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("26dfaabc36f43368cf9f4a3898582698"));
        }
    }

    @Test
    public void downloadFilesUnpacksZipWithoutWwwRoot() throws Exception {
        served.put("/www.zip", WWW_ZIP);
        File folder = temp.newFolder("content");

        FileDownloader.downloadFiles(folder.getPath(), url + "/www", null, null);

        assertUnpacked(folder);
    }

    @Test
    public void downloadFilesRefusesEntryOutsideFolder() throws Exception {
        // An entry named ../x would land beside the content folder, directly in the temporary
        // root.
        served.put("/www.zip", zip("../x", "evil"));
        File folder = temp.newFolder("content");

        try {
            FileDownloader.downloadFiles(folder.getPath(), url + "/www", null, null);
            fail("an entry outside the folder was accepted");
        } catch (IOException expected) {
            // Whatever the exception says, nothing may have been written outside the folder.
            assertFalse(new File(temp.getRoot(), "x").exists());
        }
    }

    @Test
    public void downloadWithProgressUnpacksZipAndClosesDialog() throws Exception {
        // Not created beforehand, so the progress download must create it.
        File folder = new File(temp.getRoot(), "content");

        runWithProgress(folder);

        assertUnpacked(folder);
        // Progress is also logged under the FileDownloader tag, and at least one line must report
        // 100 percent.
        assertTrue(ShadowLog.getLogsForTag("FileDownloader").stream().anyMatch(log -> log.msg.startsWith("进度: 100% - 正在下载")));
        // Only the downloader's own dialog was shown, and it is closed once unpacking ends,
        // leaving the percent label at 100% and the final detail text.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("100%", "更新完成"), texts().subList(1, 3));
    }

    @Test
    public void downloadWithProgressDrivesHandedOverDialog() throws Exception {
        // Building this dialog shows it, so it is the one shown dialog counted below; the
        // downloader must reuse it instead of opening another.
        DownloadProgressDialog handedOver = new DownloadProgressDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);
        ActivityManager.setProgressDialog(handedOver);

        runWithProgress(temp.newFolder("content"));

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(100, handedOver.getProgressBar().getProgress());
    }

    @Test
    public void downloadWithProgressAppendsRestOfPartialZip() throws Exception {
        File folder = temp.newFolder("content");
        // The leftover temp file holds the zip's first 50 bytes, so the request must ask for
        // bytes=50- and the 206 reply sends the rest, from byte 50 to the last, with a matching
        // Content-Range.
        Files.write(new File(folder, "temp_download.zip.temp").toPath(), Arrays.copyOf(WWW_ZIP, 50));
        handler = exchange -> {
            exchange.getResponseHeaders().set("Content-Range", "bytes 50-" + (WWW_ZIP.length - 1) + "/" + WWW_ZIP.length);
            send(exchange, 206, Arrays.copyOfRange(WWW_ZIP, 50, WWW_ZIP.length));
        };

        runWithProgress(folder);

        assertEquals("bytes=50-", lastRequestHeaders.get("Range"));
        // The stored part and the appended rest must form the whole zip again, or unpacking would
        // fail.
        assertUnpacked(folder);
    }

    @Test
    public void downloadWithProgressStartsOverWhenServerIgnoresRange() throws Exception {
        File folder = temp.newFolder("content");
        // The text is 11 bytes long, so the request asks for bytes=11-; serveFiles ignores the
        // range and replies 200 with the whole zip, which must then be written from the start
        // instead of appended.
        Files.write(new File(folder, "temp_download.zip.temp").toPath(), bytes("stale bytes"));

        runWithProgress(folder);

        assertEquals("bytes=11-", lastRequestHeaders.get("Range"));
        assertUnpacked(folder);
    }

    @Test
    public void failedDownloadShowsErrorAndRetries() throws Exception {
        // Every request fails with 500 until the handler is swapped back.
        handler = exchange -> send(exchange, 500, bytes("down"));
        File folder = temp.newFolder("content");
        startWithProgress(folder);
        await(() -> !buttons().isEmpty());

        // Child 3 of the content is the detail text; it ends with the retry count 0 and carries a
        // red color span.
        CharSequence detail = ((TextView) content().getChildAt(3)).getText();
        assertTrue(detail.toString().endsWith("已尝试 0 次"));
        assertEquals(Color.RED, ((Spanned) detail).getSpans(0, detail.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Arrays.asList("继续下载", "取消"), buttonTexts());

        // The server serves files again before the retry click, so the retried download completes
        // and unpacks.
        handler = serveFiles;
        buttons().get(0).performClick();
        await(() -> events.lines.contains("complete"));
        assertUnpacked(folder);
    }

    @Test
    public void cancelAfterFailureClosesDialogAndTellsListener() throws Exception {
        handler = exchange -> send(exchange, 500, bytes("down"));
        startWithProgress(temp.newFolder("content"));
        await(() -> !buttons().isEmpty());

        // The second button cancels; the listener then gets exactly one failed call carrying the
        // downloader's own message rather than the HTTP error, and no retry.
        buttons().get(1).performClick();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("failed 网络连接不稳定，请检查网络后重试"), events.lines);
    }

    private void startWithProgress(File folder) {
        served.put("/www.zip", WWW_ZIP);
        // Returns at once; the download continues on another thread and reports to events.
        FileDownloader.downloadFilesWithProgress(Robolectric.buildActivity(Activity.class).setup().get(),
                folder.getPath(), url + "/www", null, null, events);
    }

    private void runWithProgress(File folder) throws Exception {
        startWithProgress(folder);
        await(() -> events.lines.contains("complete"));
    }

    private static void assertUnpacked(File folder) throws IOException {
        assertEquals("<html/>", read(new File(folder, "index.html")));
        assertEquals("app();", read(new File(folder, "js/app.js")));
        // The downloaded zip must be gone after unpacking.
        assertFalse(new File(folder, "temp_download.zip").exists());
    }

    /** Runs the main looper until [done] holds, while the download goes on in its own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, each running posted main-looper work so
        // dialog updates and clicks take effect.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For this server a length of -1 means no body while 0 would mean a chunked body of
        // unknown length, so an empty body is sent as -1.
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
    static byte[] zip(String... namesAndTexts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in name and text pairs; a folder entry takes an empty text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(bytes(namesAndTexts[i + 1]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
