/*
 * Drives one attempt through four phases with at most one pending timer. The constructor arms a
 * presentation timer. An open, agreement, checkbox or login event moves PRESENTING to READING and
 * cancels that timer. A page close, or a login click after the agreement was checked, moves
 * READING to WAITING_FOR_RESULT and arms the result timer. Whichever comes first, the caller's
 * finish or the timer firing, runs the completion once and clears the timer.
 */
package expo.modules.zettlabjverification;

/**
 * Tracks the phase of a J-Verify login attempt. Page events advance the watchdog phase; the attempt
 * is finished by the caller or with {@link #TIMEOUT} when the armed watchdog fires.
 */
final class JVerificationAuthorizationAttempt {
  static final int PAGE_CLOSED = 1;
  static final int PAGE_OPENED = 2;
  private static final int AGREEMENT_OPENED = 3;
  private static final int CHECKED = 6;
  private static final int UNCHECKED = 7;
  private static final int LOGIN_CLICKED = 8;
  static final int TIMEOUT = 2005;

  interface Scheduler {
    Runnable schedule(long delayMs, Runnable action);
  }

  interface Completion {
    void complete(int code, String message, boolean forced, boolean shown);
  }

  private enum Phase {
    PRESENTING,
    READING,
    WAITING_FOR_RESULT,
    FINISHED
  }

  private final long resultTimeoutMs;
  private final Scheduler scheduler;
  /**
   * Set to null once it has been called or the attempt is destroyed.
   */
  private Completion completion;
  private Phase phase = Phase.PRESENTING;
  private boolean agreementChecked;
  private boolean forcedDismissal;
  private Runnable cancelTimer;

  JVerificationAuthorizationAttempt(
      long presentTimeoutMs,
      long resultTimeoutMs,
      Scheduler scheduler,
      Completion completion) {
    this.resultTimeoutMs = resultTimeoutMs;
    this.scheduler = scheduler;
    this.completion = completion;
    armTimer(presentTimeoutMs);
  }

  void onPageEvent(int event) {
    switch (event) {
      case PAGE_OPENED:
        acknowledgePage();
        break;

      case PAGE_CLOSED:
        startResultWatchdog();
        break;

      case AGREEMENT_OPENED:
        acknowledgePage();
        break;

      case CHECKED:
      case UNCHECKED:
        // Keeps the latest checkbox state, so an UNCHECKED after a CHECKED means a later login
        // click arms no watchdog.
        agreementChecked = event == CHECKED;
        acknowledgePage();
        break;

      case LOGIN_CLICKED:
        acknowledgePage();
        // A login click only awaits a result once the agreement has been checked.
        if (agreementChecked) startResultWatchdog();
        break;

      default:
        break;
    }
  }

  boolean finish(int code, String message, boolean forced) {
    if (phase == Phase.FINISHED) return false;
    // Shown is false only when the attempt finishes while still PRESENTING; for example, a
    // presentation timeout reports shown=false.
    final boolean wasShown = phase != Phase.PRESENTING;
    phase = Phase.FINISHED;
    forcedDismissal = forced;
    clearTimer();
    // The completion is detached before it is called, and the phase is already FINISHED, so a
    // finish called from inside the callback returns false.
    final Completion pending = completion;
    completion = null;
    pending.complete(code, message, forced, wasShown);
    return true;
  }

  /** Ends the attempt silently: the timer is cancelled and the completion is never called. */
  void destroy() {
    phase = Phase.FINISHED;
    clearTimer();
    completion = null;
  }

  boolean wasForciblyDismissed() {
    return forcedDismissal;
  }

  private void acknowledgePage() {
    if (phase == Phase.PRESENTING) {
      phase = Phase.READING;
      clearTimer();
    }
  }

  /**
   * Only READING advances, so a PAGE_CLOSED before any acknowledgement leaves the presentation
   * timer running, and repeated closes or clicks never re-arm the timer.
   */
  private void startResultWatchdog() {
    if (phase == Phase.READING) {
      phase = Phase.WAITING_FOR_RESULT;
      armTimer(resultTimeoutMs);
    }
  }

  private void armTimer(long delayMs) {
    // The timer remembers the phase it was armed in and does nothing if the phase has moved on,
    // for example once PRESENTING has become READING.
    final Phase scheduledPhase = phase;
    cancelTimer =
        scheduler.schedule(
            delayMs,
            () -> {
              if (phase == scheduledPhase) finish(TIMEOUT, null, true);
            });
  }

  private void clearTimer() {
    if (cancelTimer != null) {
      // The Runnable returned by the Scheduler is the cancel action; it is run once and then
      // dropped.
      cancelTimer.run();
      cancelTimer = null;
    }
  }
}
