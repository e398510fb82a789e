/*
 * Configures the base gun as a rapid-fire weapon: a 30-round magazine firing six single bullets
 * per second at speed 6000, reloading in one second.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class SubmachineGunManager extends GunManager {
  public SubmachineGunManager(WeaponManagers weaponManagers, PieceView ownerView, Equipment weaponR, Object3D weaponMeshR) {
    super(weaponManagers, ownerView, weaponR, weaponMeshR);
    this.reloadTime = 1;
    this.bulletSpeed = 6000;
    this.bulletsPerSecond = 6;
    this.setTotalAmmo(30);
  }
}
