package cz.evrovo.ogi.trace;

/**
 * Measures how long a turn took.
 */
public final class TurnClock {

  public static final String PROPERTY = "cpu";

  /**
   * Negative means no measurement is running, so a negative start time counts as none.
   */
  private long started = -1;
  private long lastMicros = -1;

  public void started(final long nanos) {
    this.started = nanos;
  }

  /**
   * Closes the measurement: [µs], or -1 when none was started.
   */
  public long ended(final long nanos) {
    // Integer division truncates: 1999 ns gives 1 µs.
    this.lastMicros = this.started < 0 ? -1 : (nanos - this.started) / 1000;
    // Reset so a second ended without a new start gives -1.
    this.started = -1;
    return this.lastMicros;
  }

  /** [µs], -1 before the first measured turn. */
  public long lastMicros() {
    return this.lastMicros;
  }
}
