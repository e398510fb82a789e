/*
 * Lets callers start or stop firing on any ranged weapon manager.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

public interface RangedWeaponManager {
  void setShooting(boolean shooting);
}
