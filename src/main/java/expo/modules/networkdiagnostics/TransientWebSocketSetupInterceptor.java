package expo.modules.networkdiagnostics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Enforces a setup deadline for a transient WebSocket request marked with {@link #HEADER}. The
 * header is removed inside the interceptor and is not forwarded with the request.
 */
public final class TransientWebSocketSetupInterceptor implements Interceptor {
  public static final String HEADER = "X-Example-Transient-Connect";

  /**
   * One shared daemon thread runs every deadline and never keeps the process alive.
   */
  public static final TransientWebSocketSetupInterceptor INSTANCE =
      new TransientWebSocketSetupInterceptor(newDeadlines());

  private final ScheduledExecutorService deadlines;

  TransientWebSocketSetupInterceptor(ScheduledExecutorService deadlines) {
    this.deadlines = deadlines;
  }

  private static ScheduledThreadPoolExecutor newDeadlines() {
    final ScheduledThreadPoolExecutor executor =
        new ScheduledThreadPoolExecutor(
            1,
            runnable -> {
              final Thread thread = new Thread(runnable, "example-transient-ws-setup");
              thread.setDaemon(true);
              return thread;
            });
    // Cancelled deadlines leave the queue at once instead of waiting out 15 seconds.
    executor.setRemoveOnCancelPolicy(true);
    return executor;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request original = chain.request();
    final String policy = original.header(HEADER);
    if (policy == null) return chain.proceed(original);

    // Remove the opt-in header before the request proceeds down the chain.
    final Request upstream = original.newBuilder().removeHeader(HEADER).build();
    // Only "1" is accepted; other values fail before anything is sent.
    if (!"1".equals(policy)) throw new IOException("Unsupported transient WebSocket setup policy");

    final Call call = chain.call();
    final AtomicBoolean armed = new AtomicBoolean(true);
    // Cancelling the call makes a proceed still in progress fail.
    final ScheduledFuture<?> future =
        deadlines.schedule(
            () -> {
              if (armed.compareAndSet(true, false)) call.cancel();
            },
            15,
            TimeUnit.SECONDS);
    try {
      final Response response = chain.proceed(upstream);
      // The deadline fired first, so even a received response is closed and reported as a timeout.
      if (!armed.compareAndSet(true, false)) {
        if (response.body() != null) response.close();
        throw new SocketTimeoutException("Transient WebSocket setup deadline exceeded");
      }
      return response;
    } finally {
      // The scheduled action re-checks `armed`, so a worker paused before cancellation cannot
      // cancel a call that has already returned.
      armed.set(false);
      // No interrupt: the armed flag already stops a late run.
      future.cancel(false);
    }
  }
}
