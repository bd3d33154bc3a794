/*
 * Resolve or reject records the outcome in volatile fields, so the waiting test thread sees it,
 * and counts down a one-shot latch. Await polls that latch every 10 ms and idles the Robolectric
 * main looper between polls. If nothing settles within 20 seconds, it throws an AssertionError.
 */
package com.dorsavik.sunflo;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** A promise that tests wait on; it keeps the main looper running while it waits. */
public class TestPromise implements Promise {
  private final CountDownLatch done = new CountDownLatch(1);
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  public void resolve(Object value) {
    this.value = value;
    done.countDown();
  }

  public void reject(String code, String message) {
    this.code = code;
    this.message = message;
    done.countDown();
  }

  public void reject(String code, String message, Throwable throwable) {
    // The throwable is dropped, so tests can assert only on the code and message.
    reject(code, message);
  }

  public TestPromise await() throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
      shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    if (done.getCount() > 0) throw new AssertionError("promise not settled");
    return this;
  }
}
