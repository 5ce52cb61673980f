package cz.evrovo.ogi.shield;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Per-enemy tally that drops an enemy once any limit is crossed. A drop is permanent and is
 * reported once.
 */
public final class ShieldTrial {

  /**
   * An enemy is dropped once the damage it dealt us exceeds this plus {@link #DAMAGE_PER_SHOT} per
   * bullet it fired.
   */
  static final double DAMAGE_BUDGET = 35;

  /**
   * After 40 shots the budget is 35 + 0.25 * 40 = 45 damage.
   */
  static final double DAMAGE_PER_SHOT = 0.25;

  /** Or once we have lost this many rounds to it. */
  static final int LOST_ROUNDS = 2;

  /**
   * Or once at least {@link #FAIL_BULLETS} of its bullets have ended and fewer than this share of
   * them were shot down.
   */
  static final double FAIL_DOWN_SHARE = 0.5;

  /** Or once it hit us this many times without a single bullet shot down. */
  static final int FAIL_HITS = 6;

  /**
   * With 20 bullets ended and 9 shot down, 9 < 0.5 * 20, so the enemy is failing.
   */
  static final int FAIL_BULLETS = 20;

  /**
   * hits counts its bullets that struck us; down plus hits is the number of its bullets that
   * ended.
   */
  private static final class Account {
    double damage;
    int shots;
    int lost;
    int down;
    int hits;
  }

  private final Map<String, Account> accounts = new HashMap<>();
  private final Set<String> dropped = new HashSet<>();

  /**
   * Nothing ever clears this set.
   */
  public boolean dropped(final String enemy) {
    return this.dropped.contains(enemy);
  }

  /**
   * Each recorder returns the drop reason on the call that drops the enemy, otherwise null.
   */
  public String fired(final String enemy) {
    final var account = this.account(enemy);
    account.shots++;
    return this.check(enemy, account);
  }

  public String hit(final String enemy, final double damage) {
    final var account = this.account(enemy);
    account.damage += damage;
    account.hits++;
    return this.check(enemy, account);
  }

  /** One of this enemy's bullets was shot down. */
  public String shotDown(final String enemy) {
    final var account = this.account(enemy);
    account.down++;
    return this.check(enemy, account);
  }

  public String roundLost(final String enemy) {
    final var account = this.account(enemy);
    account.lost++;
    return this.check(enemy, account);
  }

  /**
   * Accounts are created on first mention and never removed.
   */
  private Account account(final String enemy) {
    var account = this.accounts.get(enemy);
    if (account == null) {
      account = new Account();
      this.accounts.put(enemy, account);
    }
    return account;
  }

  /**
   * The reason, on the one check that drops the enemy; {@code null} otherwise, including every
   * check after it.
   */
  private String check(final String enemy, final Account account) {
    final var ended = account.down + account.hits;
    final var failing =
        (ended >= FAIL_BULLETS && account.down < FAIL_DOWN_SHARE * ended)
            || (account.down == 0 && account.hits >= FAIL_HITS);

    if ((account.damage > DAMAGE_BUDGET + DAMAGE_PER_SHOT * account.shots
            || account.lost >= LOST_ROUNDS
            || failing)
        && this.dropped.add(enemy))
      return String.format(
          Locale.ROOT,
          "dropped damage %.1f shots %d lost %d down %d hit %d",
          account.damage,
          account.shots,
          account.lost,
          account.down,
          account.hits);
    return null;
  }
}
