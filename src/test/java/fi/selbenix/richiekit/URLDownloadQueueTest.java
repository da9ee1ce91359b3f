/*
 * Tests URLDownloadQueue against a local MockWebServer: downloads into memory and into a file,
 * resuming with a Range request after a broken body, cancelling a queued download, retrying after
 * a failed connection, and cancelling while another client shares the queue's OkHttp dispatcher. A
 * separate test runs SslRedirectInterceptor alone on a plain OkHttpClient. Each download reports
 * to a Recorder, and await idles the Robolectric main looper while polling until completion is
 * recorded.
 */
package fi.selbenix.richiekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLDownloadQueueTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;
    private URLDownloadQueue queue;

    @Before public void setUp() throws IOException {
        server = new MockWebServer();
        // Port 0 lets the system choose a free port; server.url gives the real address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        queue = new URLDownloadQueue("test");
    }

    @After public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Records the callbacks of one download. */
    static class Recorder extends URLDownload.Listener {
        /**
         * Start, response and completion in arrival order; progress calls are only counted.
         */
        final List<String> events = new ArrayList<>();
        boolean done;
        boolean success;
        int progressCalls;

        @Override public void onStart(URLDownload download) { events.add("start"); }
        @Override public void onReceivedResponse(URLDownload download) { events.add("response"); }
        @Override public void onDownloadProgress(URLDownload download) { progressCalls++; }
        @Override public void onCompletion(URLDownload download, boolean ok, Exception error) {
            events.add("completion");
            done = true;
            success = ok;
        }
    }

    /**
     * Polls for up to 20 seconds and idles the main looper on each pass so callbacks posted to it
     * run; a last idle after the loop runs any pending tasks before the assertion.
     */
    private static void await(Recorder recorder) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!recorder.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("download did not complete", recorder.done);
    }

    private Recorder start(URLDownload download) {
        Recorder recorder = new Recorder();
        download.setListener(recorder);
        queue.queueDownload(download);
        return recorder;
    }

    @Test public void downloadsIntoMemoryWithStatusBodyEtagHeadersAndProgress() throws Exception {
        byte[] body = new byte[100 * 1024];
        // Bytes cycle from 0 to 255, so a misplaced chunk would change the content.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)).setHeader("ETag", "\"v1\"").setHeader("X-Extra", "yes"));

        URLDownload download = new URLDownload(server.url("/data").url());
        download.setBasicAuthentication("user", "secret");
        Recorder recorder = start(download);
        await(recorder);

        assertTrue(recorder.success);
        assertEquals(200, download.getHttpStatusCode());
        assertArrayEquals(body, download.getDownloadedBytes());
        assertEquals("\"v1\"", download.getEtag());
        // The header was sent as X-Extra but is read in lower case, so the lookup ignores case.
        assertEquals("yes", download.getResponseHeader("x-extra"));
        assertEquals(body.length, download.getReceivedTotalLength());
        assertEquals("start", recorder.events.get(0));
        assertEquals("completion", recorder.events.get(recorder.events.size() - 1));
        assertTrue(recorder.events.contains("response"));
        assertTrue(recorder.progressCalls > 0);

        RecordedRequest request = server.takeRequest();
        // The header must be the Basic scheme built from the credentials given to
        // setBasicAuthentication.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getHeader("Authorization").trim());
    }

    @Test public void fileDownloadResumesWithRangeAfterPartialBody() throws Exception {
        byte[] body = new byte[64 * 1024];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        server.enqueue(new MockResponse().setBody(new Buffer().write(body))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        File file = new File(tmp.getRoot(), "out/file.bin");

        URLDownload download = new URLDownload(server.url("/file").url(), file);
        download.setListener(new Recorder());
        // The second answer is built from what the first one left on disk.
        server.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String range = request.getHeader("Range");
                // Requests without a Range header get the next queued response, here the one that
                // breaks off in the middle of the body.
                if (range == null) return super.dispatch(request);
                // Only the open-ended form "bytes=N-" is parsed: "bytes=40000-" gives from =
                // 40000, and the reply is "bytes 40000-65535/65536" with the remaining 25536
                // bytes.
                int from = Integer.parseInt(range.replace("bytes=", "").replace("-", ""));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length)
                        .setBody(new Buffer().write(body, from, body.length - from));
            }
        });
        server.enqueue(new MockResponse().setBody(new Buffer().write(body))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Recorder recorder = new Recorder();
        download.setListener(recorder);
        queue.queueDownload(download);
        await(recorder);

        assertTrue(recorder.success);
        // The reported status is that of the last, partial-content response.
        assertEquals(206, download.getHttpStatusCode());
        // The file holds the whole body: the bytes kept from the broken first answer followed by
        // the 206 remainder.
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertNull(server.takeRequest().getHeader("Range"));
        assertTrue(server.takeRequest().getHeader("Range").startsWith("bytes="));
    }

    @Test public void canceledQueuedDownloadIsNeverRequestedNorReported() throws Exception {
        // The 300 ms delay keeps the first download busy while the second is still queued and is
        // cancelled.
        server.enqueue(new MockResponse().setBody("first").setBodyDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("third"));
        Recorder first = start(new URLDownload(server.url("/first").url()));
        URLDownload second = new URLDownload(server.url("/second").url());
        Recorder secondRecorder = start(second);
        URLDownload third = new URLDownload(server.url("/third").url());
        Recorder thirdRecorder = start(third);

        second.cancel();
        await(first);
        await(thirdRecorder);

        assertTrue(second.isCanceled());
        // Not even onStart is called for the cancelled download.
        assertTrue(secondRecorder.events.isEmpty());
        assertEquals("third", third.getResponseAsUTF8String());
        assertEquals("/first", server.takeRequest().getPath());
        assertEquals("/third", server.takeRequest().getPath());
        // Only two requests reach the server, so the second URL is never requested.
        assertEquals(2, server.getRequestCount());
    }

    @Test public void retriesAfterAFailedAttempt() throws Exception {
        // The first attempt is dropped as the connection opens; the queue's second request gets
        // "ok".
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("ok"));
        URLDownload download = new URLDownload(server.url("/retry").url());
        Recorder recorder = start(download);
        await(recorder);

        assertTrue(recorder.success);
        assertEquals("ok", download.getResponseAsUTF8String());
        assertEquals(2, server.getRequestCount());
    }

    @Test public void redirectFromHttpsToHttpIsRefused() throws Exception {
        // Application interceptors run in the order they are added, so SslRedirectInterceptor sees
        // the 302 that the inner interceptor builds without any network access.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SslRedirectInterceptor())
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(302).message("Found").header("Location", "http://example.invalid/plain")
                        .body(ResponseBody.create(null, "")).build())
                .build();
        try {
            client.newCall(new Request.Builder().url("https://example.invalid/secure").build()).execute();
            // Reached only if execute returns; the interceptor must refuse the https to http
            // redirect with an IOException whose message mentions the scheme.
            throw new AssertionError("redirect to http was allowed");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("scheme"));
        }
    }

    @Test public void untaggedCallsOnTheSharedDispatcherDoNotBreakCancel() throws Exception {
        // The slow body keeps the untagged call in flight while cancel runs.
        server.enqueue(new MockResponse().setBody("slow").setBodyDelay(500, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("x"));
        // Another client built from the queue's one (as for image loading) shares the dispatcher; its calls have no tag.
        OkHttpClient other = queue.getHttpClient().newBuilder().build();
        other.newCall(new Request.Builder().url(server.url("/untagged")).build()).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) { }
            @Override public void onResponse(okhttp3.Call call, Response response) { response.close(); }
        });
        URLDownload download = new URLDownload(server.url("/tagged").url());
        Recorder recorder = start(download);
        download.cancel();
        assertTrue(download.isCanceled());
        // The test passes when cancel neither throws nor reports completion right away, and the
        // download is marked as cancelled.
        assertFalse(recorder.done);
    }
}
