/*
 * Exercises the app's native React Native modules under Robolectric, one test per module, each
 * obtaining its module from the matching package's createNativeModules and reading results through
 * TestPromise. setUp builds a fresh ReactApplicationContext before every test and registers a JS
 * listener, so anything a module sends to JavaScript lands in events as its first two arguments
 * joined by a space. Emissions that arrive later are awaited with waitFor, which polls the shared
 * events list. events is copy-on-write because the streaming module can append to it from other
 * threads while the test thread polls and reads it.
 */
package com.dorsavik.sunflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.altavan.DeviceInfoModule;
import com.altavan.DeviceInfoPackage;
import com.altavan.LogModule;
import com.altavan.LogPackage;
import com.altavan.PaymentModule;
import com.altavan.PaymentPackage;
import com.altavan.StreamHttpModule;
import com.altavan.StreamHttpPackage;
import com.altavan.TTAttributeModule;
import com.altavan.TTAttributePackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import net.lingala.zip4j.ZipFile;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
  /**
   * TemporaryFolder hands each test a fresh directory that is deleted afterwards; the zip test
   * builds its inputs, its target archive and its extraction folders inside it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ReactApplicationContext context;
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // Only args[0] and args[1] are kept, so an event name plus its map payload renders as, for
    // example, "stream_chunk {requestId=1, line=first}"; an emit with fewer than two arguments
    // would fail inside this listener.
    context.addJSListener((method, args) -> events.add(args[0] + " " + args[1]));
  }

  @Test
  public void logModuleZipsExistingPathsWithPassword() throws Exception {
    // get(0) relies on the log module being the package's first module; any other module there
    // fails the cast.
    LogModule log = (LogModule) new LogPackage().createNativeModules(context).get(0);
    TestPromise dir = new TestPromise();
    log.getLogDir(dir);
    // getLogDir resolves with a path string, and that directory must already exist.
    assertTrue(new File((String) dir.await().value).isDirectory());

    File file = tmp.newFile("a.txt");
    Files.writeString(file.toPath(), "log line");
    File folder = tmp.newFolder("crash");
    Files.writeString(new File(folder, "c.txt").toPath(), "crash");
    File target = new File(tmp.getRoot(), "logs.zip");
    // A non-zip file already sits at the target path, so zipWithPassword has to produce a valid
    // archive over it.
    Files.writeString(target.toPath(), "old");
    JavaOnlyArray paths = new JavaOnlyArray();
    paths.pushString(file.getPath());
    paths.pushString(folder.getPath());
    // This path does not exist, yet the call below still succeeds, so missing entries are skipped
    // instead of failing the whole zip.
    paths.pushString(new File(tmp.getRoot(), "missing").getPath());
    TestPromise zipped = new TestPromise();
    log.zipWithPassword(paths, target.getPath(), "secret", zipped);
    assertEquals(target.getPath(), zipped.await().value);
    ZipFile zip = new ZipFile(target, "secret".toCharArray());
    assertTrue(zip.isEncrypted());
    // Three headers come from a.txt, the crash folder entry and crash/c.txt; the missing path adds
    // none.
    assertEquals(3, zip.getFileHeaders().size());
    zip.extractAll(tmp.newFolder("out").getPath());
    // The folder is stored under its own name, so its file extracts to out/crash/c.txt.
    assertEquals("crash", Files.readString(new File(tmp.getRoot(), "out/crash/c.txt").toPath()));
    try {
      // Extracting with the wrong password must throw ZipException; reaching the next line would
      // mean the entries were not encrypted.
      new ZipFile(target, "wrong".toCharArray()).extractAll(tmp.newFolder("bad").getPath());
      throw new AssertionError("opened with a wrong password");
    } catch (net.lingala.zip4j.exception.ZipException expected) {
    }

    TestPromise none = new TestPromise();
    JavaOnlyArray missing = new JavaOnlyArray();
    missing.pushString("/nonexistent");
    // When no listed path exists, the call rejects with NO_FILES.
    log.zipWithPassword(missing, target.getPath(), "secret", none);
    assertEquals("NO_FILES", none.await().code);
    TestPromise bad = new TestPromise();
    // Valid paths with a null password make the module reject with ZIP_ERROR.
    log.zipWithPassword(paths, target.getPath(), null, bad);
    assertEquals("ZIP_ERROR", bad.await().code);
  }

  @Test
  public void streamHttpStreamsLinesAndReportsErrors() throws Exception {
    StreamHttpModule http = (StreamHttpModule) new StreamHttpPackage().createNativeModules(context).get(0);
    try (MockWebServer server = new MockWebServer()) {
      // Two real lines surround an empty line and a whitespace-only line; the expected events show
      // blank lines are dropped and each remaining line becomes its own stream_chunk.
      server.enqueue(new MockResponse().setBody("first\n\n  \nsecond\n"));
      // The second queued response answers the second postStream call below.
      server.enqueue(new MockResponse().setResponseCode(500).setBody("no"));
      server.start();
      TestPromise ok = new TestPromise();
      // The promise resolves with the request id, 1 here, before any lines arrive; the later calls
      // in this test get 2, 3 and 4 in order.
      http.postStream(server.url("/chat").toString(), "{\"q\":1}", null, 1000, ok);
      assertEquals(1, ok.await().value);
      // Chunks and the stream_done event arrive asynchronously, so wait until all three have been
      // recorded.
      waitFor(() -> events.size() == 3);
      assertEquals(List.of("stream_chunk {requestId=1, line=first}", "stream_chunk {requestId=1, line=second}",
          "stream_done {requestId=1}"), events);
      // takeRequest shows the JSON body was posted unchanged.
      assertEquals("{\"q\":1}", server.takeRequest().getBody().readUtf8());

      events.clear();
      http.postStream(server.url("/chat").toString(), "{}", null, 1000, new TestPromise());
      waitFor(() -> events.size() == 1);
      // A 500 status is reported as a stream_error whose message begins with "HTTP 500".
      assertTrue(events.get(0), events.get(0).startsWith("stream_error {requestId=2, message=HTTP 500"));
    }
    try (MockWebServer slow = new MockWebServer()) {
      // throttleBody sends 2 bytes per second, so "a\n" arrives first and "b\n" a second later,
      // which leaves time to cancel after the first chunk.
      slow.enqueue(new MockResponse().setBody("a\nb\nc\n").throttleBody(2, 1, java.util.concurrent.TimeUnit.SECONDS));
      slow.start();
      events.clear();
      http.postStream(slow.url("/slow").toString(), "{}", null, 1000, new TestPromise());
      waitFor(() -> events.size() == 1);
      http.cancelRequest(3);
      // Sleeping 2.5 s lets the throttled bytes keep arriving; the list still holding only the
      // first chunk shows that no chunk, done or error event follows the cancel.
      Thread.sleep(2500);
      assertEquals(List.of("stream_chunk {requestId=3, line=a}"), events);
    }
    events.clear();
    // Nothing listens on port 1 of the loopback address here, so the connection failure is
    // reported as a stream_error for request 4.
    http.postStream("http://127.0.0.1:1/refused", "{}", null, 1000, new TestPromise());
    waitFor(() -> events.size() == 1);
    assertTrue(events.get(0), events.get(0).startsWith("stream_error {requestId=4"));
  }

  @Test
  public void paymentAlipayIsUnpaidAndWeChatRejectsBadOrder() throws Exception {
    PaymentModule pay = (PaymentModule) new PaymentPackage().createNativeModules(context).get(0);
    // Gives the module a current activity for the payment calls below.
    context.setCurrentActivity(Robolectric.buildActivity(Activity.class).create().get());
    TestPromise alipay = new TestPromise();
    pay.payWithAlipay("order=1", alipay);
    // "order=1" is not a real order, and the call ends in E_PAYMENT_FAILED.
    assertEquals("E_PAYMENT_FAILED", alipay.await().code);

    TestPromise noWeChat = new TestPromise();
    pay.payWithWeChat("{}", noWeChat);
    // Until the WeChat package is installed on the shadow package manager, payWithWeChat rejects
    // with E_WECHAT_NOT_INSTALLED whatever the order.
    assertEquals("E_WECHAT_NOT_INSTALLED", noWeChat.await().code);
    PackageInfo weChat = new PackageInfo();
    weChat.packageName = "com.tencent.mm";
    // Once the package is registered, the next call gets past the install check and instead fails
    // on the order string, which is not JSON.
    shadowOf(context.getPackageManager()).installPackage(weChat);
    TestPromise badOrder = new TestPromise();
    pay.payWithWeChat("not json", badOrder);
    assertEquals("E_PAYMENT_FAILED", badOrder.await().code);
  }

  @Test
  public void deviceInfoFallsBackAndCaches() throws Exception {
    DeviceInfoModule info = (DeviceInfoModule) new DeviceInfoPackage().createNativeModules(context).get(0);
    TestPromise channel = new TestPromise();
    info.getInstallChannel(channel);
    // Under Robolectric no install channel is found, so the call resolves with the fallback
    // "default".
    assertEquals("default", channel.await().value);
    TestPromise oaid = new TestPromise();
    info.getOAID(oaid);
    assertEquals("", oaid.await().value);
    // The OAID resolves to an empty string while the cached value stays null, so an absent OAID is
    // never stored.
    assertNull(DeviceInfoModule.getCachedOAID());
    android.provider.Settings.Secure.putString(context.getContentResolver(), "android_id", "first");
    assertEquals("first", DeviceInfoModule.getAndroidIdSync(context));
    android.provider.Settings.Secure.putString(context.getContentResolver(), "android_id", "changed");
    // getAndroidIdSync caches the first id it reads, so changing Settings.Secure afterwards still
    // yields "first".
    assertEquals("first", DeviceInfoModule.getAndroidIdSync(context));
    TestPromise version = new TestPromise();
    info.getClientVersion(version);
    assertEquals("1.0", version.await().value);
  }

  @Test
  public void ttAttributionInitReportsThroughBDConvert() {
    TTAttributeModule tt = (TTAttributeModule) new TTAttributePackage().createNativeModules(context).get(0);
    // Without a current activity init emits nothing; after an activity is set it emits
    // TTAttributeInitSuccess with a null payload, which the listener renders as "null".
    tt.init();
    assertTrue(events.isEmpty());
    context.setCurrentActivity(Robolectric.buildActivity(Activity.class).create().get());
    tt.init();
    assertEquals(List.of("TTAttributeInitSuccess null"), events);
  }

  @Test
  public void updateModuleOpensDownloadedApkThroughFileProvider() throws Exception {
    com.altavan.UpdateModule update =
        (com.altavan.UpdateModule) new com.altavan.UpdatePackage().createNativeModules(context).get(0);
    TestPromise missing = new TestPromise();
    update.installApk("/nonexistent.apk", missing);
    // A path that does not exist rejects with ERROR.
    assertEquals("ERROR", missing.await().code);
    File apk = new File(context.getCacheDir(), "update.apk");
    Files.writeString(apk.toPath(), "apk");
    TestPromise installed = new TestPromise();
    update.installApk("file://" + apk.getPath(), installed);
    assertEquals(true, installed.await().value);
    android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The started intent carries a content URI built from the app's FileProvider authority, with
    // the cache directory mapped to the "cache" segment, in place of the raw file path.
    assertEquals("content://com.dorsavik.sunflo.fileprovider/cache/update.apk", started.getData().toString());
  }

  /**
   * Polls every 10 ms for up to 10 s and returns silently on timeout, so the assertion that
   * follows each call is what reports a condition that never came true.
   */
  static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
  }
}
