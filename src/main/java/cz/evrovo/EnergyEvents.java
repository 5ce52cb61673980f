package cz.evrovo;

import cz.evrovo.ogi.enemy.DetectedShot;
import cz.evrovo.ogi.move.EnemyWaves;
import cz.evrovo.ogi.team.EnemySighting;
import cz.evrovo.ogi.team.TeamEvent;
import cz.evrovo.ogi.team.TeamFeed;
import cz.evrovo.ogi.team.TeamOutbox;

import java.util.Optional;

/**
 * The one stream of what happened to our energy that the wave model learns from. Alone it feeds
 * the wave model directly ({@link #direct}); in a team round it goes through the team feed
 * ({@link #team}), which also shares our own events with the teammates.
 */
interface EnergyEvents {
  Optional<DetectedShot> scanned(EnemySighting sighting);
  void hitByUs(String enemy, double power, long time);
  void hitUs(String enemy, double power, long time);
  void rammed(String enemy, long time);

  /** An event reported by a teammate — feeds the wave model, never re-broadcast. */
  void reported(TeamEvent event);

  /** Our robot was zapped. */
  void zapped(long time);

  /** The turn opens: scans up to {@code now} are in hand; teammate events are taken up to one tick
   *  earlier when {@code teammates} is set. Team mode flushes. */
  void turnStarted(long now, boolean teammates);

  /**
   * Alone, every event goes straight into the wave model as it happens; there is nothing to hold
   * back or share.
   */
  static EnergyEvents direct(EnemyWaves waves) {
    return new EnergyEvents() {
      @Override
      public Optional<DetectedShot> scanned(EnemySighting s) {
        // With no feed in between, the sighting's own time doubles as the learning stamp.
        return waves.energySeen(s.name(), s.time(), s.x(), s.y(), s.velocity(), s.energy(), s.time());
      }

      @Override
      public void hitByUs(String enemy, double power, long time) {
        waves.ourBulletHit(enemy, power);
      }

      @Override
      public void hitUs(String enemy, double power, long time) {
        waves.enemyHit(enemy, power);
      }

      @Override
      public void rammed(String enemy, long time) {
        waves.rammed(enemy);
      }

      // Alone there are no teammates, so a reported event has nowhere to go and is dropped.
      @Override
      public void reported(TeamEvent event) {}

      @Override
      public void zapped(long time) {
        waves.zapped();
      }

      // Nothing is buffered in direct mode, so there is nothing to flush.
      @Override
      public void turnStarted(long now, boolean teammates) {}
    };
  }

  /** Team mode: the feed collects the events; the wave model learns from the flushed ones. */
  static EnergyEvents team(EnemyWaves waves, TeamFeed feed, TeamOutbox outbox, int round) {
    return new EnergyEvents() {
      private long now; // the open turn's time — learning stamps use it, never a teammate's clock

      // What the feed hands back on flush. Scans are stamped with the open turn's time rather than
      // the sighting's own, since a flushed scan may be older.
      private final TeamFeed.Sink detectors = new TeamFeed.Sink() {
        @Override
        public void scanned(EnemySighting s) {
          waves.energySeen(s.name(), s.time(), s.x(), s.y(), s.velocity(), s.energy(), now);
        }

        @Override
        public void event(TeamEvent event) {
          switch (event.kind()) {
            case HIT_BY_US -> waves.ourBulletHit(event.enemy(), event.power());
            case HIT_US -> waves.enemyHit(event.enemy(), event.power());
            case RAM -> waves.rammed(event.enemy());
            // Other event kinds do not touch the wave model.
            default -> {}
          }
        }

        @Override
        public void zapped(long time) {
          waves.zapped();
        }
      };

      @Override
      public Optional<DetectedShot> scanned(EnemySighting s) {
        feed.sighting(s); // the feed holds scans until the turn's flush
        return Optional.empty(); // detection happens when the feed is flushed
      }

      @Override
      public void hitByUs(String enemy, double power, long time) {
        event(new TeamEvent(enemy, TeamEvent.Kind.HIT_BY_US, power, time, round));
      }

      @Override
      public void hitUs(String enemy, double power, long time) {
        event(new TeamEvent(enemy, TeamEvent.Kind.HIT_US, power, time, round));
      }

      @Override
      public void rammed(String enemy, long time) {
        event(new TeamEvent(enemy, TeamEvent.Kind.RAM, 0, time, round));
      }

      // Our own events go both into our feed, for learning on flush, and out to the teammates.
      private void event(TeamEvent event) {
        feed.event(event);
        outbox.event(event);
      }

      @Override
      public void reported(TeamEvent event) {
        feed.event(event); // no echo: what a teammate reported is never re-broadcast
      }

      @Override
      public void zapped(long time) {
        feed.zapped(time);
      }

      @Override
      public void turnStarted(long now, boolean teammates) {
        // Must be set before the flush, because the sink's scan handler reads it while the flush
        // runs.
        this.now = now;
        // Example: at now = 50 with teammates the flush stops at 49; without them it takes up to
        // 50.
        feed.flush(teammates ? now - 1 : now, detectors);
      }
    };
  }
}
