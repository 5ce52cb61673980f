/*
 * Holds one instance of each module's memory, created together with the holder; only kind is not
 * final, so it alone can be replaced while the memory objects stay the same.
 */
package cz.evrovo;

import cz.evrovo.ogi.gun.BulletPower;
import cz.evrovo.ogi.gun.MeleeGun;
import cz.evrovo.ogi.gun.MirrorAim;
import cz.evrovo.ogi.gun.VirtualGuns;
import cz.evrovo.ogi.move.EnemyWaves;
import cz.evrovo.ogi.move.GangWatch;
import cz.evrovo.ogi.shield.Shield;
import cz.evrovo.ogi.shield.ShieldTrial;
import cz.evrovo.ogi.trace.HitRates;
import cz.evrovo.ogi.world.BattleKind;

/**
 * The per-battle adaptive state the robot can carry across rounds. Everything except {@link #kind}
 * is a sub-module's memory.
 */
final class BattleMemory {
  /**
   * Null until something assigns it, since it has no initializer.
   */
  BattleKind kind;
  final VirtualGuns.Memory guns = new VirtualGuns.Memory();
  final MirrorAim.Memory mirror = new MirrorAim.Memory();
  final MeleeGun.Memory meleeGun = new MeleeGun.Memory();
  final EnemyWaves.Memory waves = new EnemyWaves.Memory();
  final Shield.Memory shield = new Shield.Memory();
  /**
   * From here on, the fields hold module objects themselves rather than nested Memory types.
   */
  final ShieldTrial shieldTrial = new ShieldTrial();
  final BulletPower power = new BulletPower();
  final GangWatch gangs = new GangWatch();
  final HitRates hitRates = new HitRates();
}
