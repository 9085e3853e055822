/*
 * Robolectric tests that run Network against a local MockWebServer and check both the JSON body
 * each request posts and what the registered listeners receive. setUp points Config's server path
 * at the mock server, clears the wallet path, initialises Zena2d, and registers a recording
 * listener for every request type and for image downloads, all appending to the shared outcomes
 * list. Each test queues responses, starts a request and calls settle, which runs the main looper
 * so that posted results reach the listeners. The tests fix the routes, the field names, and the
 * product -2 that calls without a product argument report.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.evrazo.aos_zena2d_sdk.ListenerManager.DownLoadType;
import com.evrazo.aos_zena2d_sdk.ListenerManager.NetworkType;
import com.evrazo.aos_zena2d_sdk.listener.IListenerDownLoad;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Fixed response body; post expects the listener to receive exactly this string as its result,
     * with success true.
     */
    private static final String ANSWER = "{\"ok\":1}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Network network = Network.getInstance();
    /**
     * Copy-on-write, so callbacks can append from any thread while the test thread reads and
     * clears the list; each entry holds one callback's arguments in order.
     */
    private final List<List<Object>> outcomes = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 picks a free port, so base has to be built from getPort after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        Config.setServerPath(base);
        // Config is static and walletRequests sets the wallet path, so it is reset here; wallet
        // calls are expected to stay off unless a test sets it.
        Config.setEthPath("");
        Zena2d.getInstance().init(RuntimeEnvironment.getApplication());
        // Every type gets the same recorder, so a callback for an unexpected type shows up as an
        // extra entry and fails the exact-list checks.
        for (NetworkType type : NetworkType.values()) {
            ListenerManager.getInstance().setListener(type,
                    (t, product, medID, result, success) ->
                            outcomes.add(Arrays.asList(t, product, medID, result, success)));
        }
        // Only IMAGE downloads are recorded: "done" with the file and product, or "error" with the
        // product.
        ListenerManager.getInstance().setListener(DownLoadType.IMAGE, new IListenerDownLoad() {
            @Override
            public void onDownLoad(File file, View view, int product) {
                outcomes.add(Arrays.asList("done", file, product));
            }

            @Override
            public void onDownLoadError(String message, int product) {
                outcomes.add(Arrays.asList("error", product));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the background work has told a listener, then a while longer. */
    private List<List<Object>> settle() throws InterruptedException {
        // Waits up to 10 seconds for the first outcome, polling every 10 ms; each idle runs the
        // callbacks posted to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (outcomes.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // About 200 ms more after the first outcome, so a second, unwanted callback is caught and
        // fails the exact-list checks.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Snapshot then clear, so the next request in the same test starts from an empty list.
        List<List<Object>> got = new CopyOnWriteArrayList<>(outcomes);
        outcomes.clear();
        return got;
    }

    /** Runs one request against the server and returns the JSON body that the server received. */
    private JSONObject post(String route, NetworkType type, int product, String medID,
                            Runnable call) throws Exception {
        server.enqueue(new MockResponse().setBody(ANSWER));
        call.run();
        // Exactly one callback is allowed: the request type, product, medID, and ANSWER with
        // success true.
        assertEquals(List.of(Arrays.asList(type, product, medID, ANSWER, true)), settle());
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals(route, request.getPath());
        assertEquals("application/json", request.getHeader("Content-Type"));
        // Parsed as JSON, so fields are compared by key and the order of the keys does not matter.
        return new JSONObject(request.getBody().readUtf8());
    }

    private static void assertFields(JSONObject body, String... keysAndValues) throws Exception {
        // The field count must equal the number of pairs, so an extra field fails too, with the
        // body as the message. For example, ("ADID", "ad1") passes only for exactly
        // {"ADID":"ad1"}.
        assertEquals(body.toString(), keysAndValues.length / 2, body.length());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i], keysAndValues[i + 1], body.getString(keysAndValues[i]));
        }
    }

    @Test
    public void configRequest() throws Exception {
        // reqConfig takes no product or medID, so the listener is expected to get -2 and null for
        // them.
        JSONObject body = post("/ad-config", NetworkType.CONFIG, -2, null,
                () -> network.reqConfig("ad1", NetworkType.CONFIG));
        assertFields(body, "ADID", "ad1");
    }

    @Test
    public void readyRequestWithAndWithoutProduct() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String installTime = String.valueOf(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0).firstInstallTime);
        // Device fields every ready request must carry, read the same way Zena2d reads them;
        // Platform is "AOS" and SDKVersion is fixed at "1.2.6k".
        String[] device = {"InstallTime", installTime, "Band", Build.BRAND, "Platform", "AOS",
                "DeviceInfo", Build.MODEL, "SDKVersion", "1.2.6k",
                "Country", Locale.getDefault().getCountry()};

        JSONObject body = post("/ad-ready", NetworkType.READY, -2, "med1",
                () -> network.reqConnect("ad1", "med1", NetworkType.READY));
        // Without a product argument, Product is expected as "", the text PRODUCT.name gives for
        // -2; with VIDEO it is "VIDEO".
        assertFields(body, concat(device, "ADID", "ad1", "MedID", "med1", "Product", ""));

        body = post("/ad-ready", NetworkType.READY, PRODUCT.VIDEO, "med1",
                () -> network.reqReadyInfo(PRODUCT.VIDEO, "ad1", "med1", NetworkType.READY));
        assertFields(body, concat(device, "ADID", "ad1", "MedID", "med1", "Product", "VIDEO"));
    }

    /**
     * Returns a new array holding a's elements followed by b's; copyOf pads with nulls, which
     * arraycopy then fills.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void adRequestReport() throws Exception {
        // The product-less call reports -2 and the other reports BANNER, yet both send the same
        // three fields with no Product.
        assertFields(post("/ad-req", NetworkType.REQ, -2, "med1",
                () -> network.reqReqConnect("ad1", "med1", "bid1", NetworkType.REQ)),
                "ADID", "ad1", "MedID", "med1", "BidID", "bid1");
        assertFields(post("/ad-req", NetworkType.REQ, PRODUCT.BANNER, "med1",
                () -> network.reqReqInfo(PRODUCT.BANNER, "ad1", "med1", "bid1", NetworkType.REQ)),
                "ADID", "ad1", "MedID", "med1", "BidID", "bid1");
    }

    @Test
    public void impressionReport() throws Exception {
        assertFields(post("/ad-impression", NetworkType.IMPRESSION, -2, "med1",
                () -> network.reqImpressionConnect("ad1", "med1", "bid1", NetworkType.IMPRESSION)),
                "ADID", "ad1", "MedID", "med1", "BidID", "bid1");
        assertFields(post("/ad-impression", NetworkType.IMPRESSION, PRODUCT.BANNER, "med1",
                () -> network.reqImpression(PRODUCT.BANNER, "ad1", "med1", "bid1",
                        NetworkType.IMPRESSION)),
                "ADID", "ad1", "MedID", "med1", "BidID", "bid1");
    }

    @Test
    public void clickReport() throws Exception {
        // Without a URL or coordinates, a click is expected to send an empty URL and "0,0".
        assertFields(post("/ad-click", NetworkType.CLICK, -2, "med1",
                () -> network.reqClickConnect("ad1", "med1", "bid1", NetworkType.CLICK)),
                "ADID", "ad1", "MedID", "med1", "BidID", "bid1", "URL", "", "Coord", "0,0");
        assertFields(post("/ad-click", NetworkType.CLICK, PRODUCT.INTERSTITIAL, "med1",
                () -> network.reqAdClick(PRODUCT.INTERSTITIAL, "ad1", "med1", "bid1",
                        "http://ad.example/land", "12,34", NetworkType.CLICK)),
                "ADID", "ad1", "MedID", "med1", "BidID", "bid1",
                "URL", "http://ad.example/land", "Coord", "12,34");
    }

    @Test
    public void videoWatchReport() throws Exception {
        assertFields(post("/ad-watch", NetworkType.WATCH, PRODUCT.VIDEO, "med1",
                () -> network.reqAdVideoWatch(PRODUCT.VIDEO, "ad1", "med1", "bid1", "15",
                        NetworkType.WATCH)),
                "ADID", "ad1", "MedID", "med1", "BidID", "bid1", "Duration", "15");
    }

    @Test
    public void walletRequests() throws Exception {
        // Wallet routes are ethPath plus their own names, so base + "/eth" brings them to the same
        // server under /eth; each call returns true once its request starts.
        Config.setEthPath(base + "/eth");
        assertFields(post("/eth/ad-eth-addresscount", NetworkType.ADDRESS_COUNT, -2, null,
                () -> assertTrue(network.reqAddressCount("0xabc", NetworkType.ADDRESS_COUNT))),
                "Address", "0xabc");
        assertFields(post("/eth/ad-eth-getmyinfo", NetworkType.GET_MY_INFO, -2, null,
                () -> assertTrue(network.reqGetMyInfo("ad1", NetworkType.GET_MY_INFO))),
                "ADID", "ad1");
        assertFields(post("/eth/ad-eth-putaddress", NetworkType.PUT_ADDRESS, -2, null,
                () -> assertTrue(network.reqPutAddress("ad1", "0xabc", NetworkType.PUT_ADDRESS))),
                "ADID", "ad1", "Platform", "AOS", "Address", "0xabc");
        assertFields(post("/eth/ad-eth-withdraw", NetworkType.WITHDRAW, -2, null,
                () -> assertTrue(network.reqWithDraw("ad1", "0.5", NetworkType.WITHDRAW))),
                "ADID", "ad1", "Ether", "0.5");
    }

    @Test
    public void walletRequestsAreOffWithoutEthPath() throws Exception {
        // With the empty ethPath from setUp, each wallet call returns false and nothing reaches
        // the server or any listener.
        assertFalse(network.reqAddressCount("0xabc", NetworkType.ADDRESS_COUNT));
        assertFalse(network.reqGetMyInfo("ad1", NetworkType.GET_MY_INFO));
        assertFalse(network.reqPutAddress("ad1", "0xabc", NetworkType.PUT_ADDRESS));
        assertFalse(network.reqWithDraw("ad1", "0.5", NetworkType.WITHDRAW));
        // No outcome is expected, so settle waits the full 10 seconds here.
        assertEquals(List.of(), settle());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failuresReachTheListenerOnceWithFalse() throws Exception {
        // An HTTP 500 must reach the listener once, with success false and a result that mentions
        // the status code.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        network.reqConfig("ad1", NetworkType.CONFIG);
        List<List<Object>> got = settle();
        assertEquals(1, got.size());
        assertEquals(Arrays.asList(NetworkType.CONFIG, -2, null), got.get(0).subList(0, 3));
        assertEquals(false, got.get(0).get(4));
        assertTrue((String) got.get(0).get(3), ((String) got.get(0).get(3)).contains("500"));

        // With the server stopped the connection is refused, and the result is expected to start
        // with the exception's class name and " : ".
        server.shutdown();
        network.reqImpression(PRODUCT.BANNER, "ad1", "med1", "bid1", NetworkType.IMPRESSION);
        got = settle();
        assertEquals(1, got.size());
        assertEquals(Arrays.asList(NetworkType.IMPRESSION, PRODUCT.BANNER, "med1"),
                got.get(0).subList(0, 3));
        assertEquals(false, got.get(0).get(4));
        assertTrue((String) got.get(0).get(3),
                ((String) got.get(0).get(3)).startsWith("ConnectException : "));
    }

    private byte[] adFile() {
        // 200,000 bytes from a fixed seed, so every call gives the same content and an 8192-byte
        // chunked body can be cut off partway.
        byte[] bytes = new byte[200_000];
        new Random(7).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void downLoadIntoCache() throws Exception {
        byte[] bytes = adFile();
        // Served whole as one response body; the URL's path reaches the server as /ad.png.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        File target = new File(folder.getRoot(), "ad.png");
        network.reqDownLoad(base + "/ad.png", target.getPath(), DownLoadType.IMAGE, null,
                PRODUCT.BANNER);
        assertEquals(List.of(Arrays.asList("done", target, PRODUCT.BANNER)), settle());
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // The download is written through target + ".tmp", which must be gone once the target is
        // complete.
        assertFalse(new File(target.getPath() + ".tmp").exists());
        assertEquals("/ad.png", server.takeRequest().getPath());
    }

    @Test
    public void failedDownLoadKeepsTmpAndNextOneResumesIt() throws Exception {
        byte[] bytes = adFile();
        // Sent in 8192-byte chunks and cut off during the body, so only part of the file arrives
        // before the download fails.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(bytes), 8192)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        File target = new File(folder.getRoot(), "ad.png");
        File tmp = new File(target.getPath() + ".tmp");
        network.reqDownLoad(base + "/ad.png", target.getPath(), DownLoadType.IMAGE, null,
                PRODUCT.VIDEO);
        assertEquals(List.of(Arrays.asList("error", PRODUCT.VIDEO)), settle());
        assertFalse(target.exists());
        // The partial bytes stay in the .tmp file and the target is not created.
        assertTrue(tmp.length() > 0 && tmp.length() < bytes.length);

        // The retry's response carries the whole file, and the target must end up byte-for-byte
        // equal to it, with the .tmp file removed.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        network.reqDownLoad(base + "/ad.png", target.getPath(), DownLoadType.IMAGE, null,
                PRODUCT.VIDEO);
        assertEquals(List.of(Arrays.asList("done", target, PRODUCT.VIDEO)), settle());
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        assertFalse(tmp.exists());
    }
}
