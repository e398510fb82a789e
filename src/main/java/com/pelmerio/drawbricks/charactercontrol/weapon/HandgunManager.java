package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class HandgunManager extends GunManager {
  /**
   * Single shots, at most 2 per second, from a 12-round magazine with a 1.2 s reload and the
   * default recoil.
   */
  public HandgunManager(WeaponManagers weaponManagers, PieceView ownerView, Equipment weaponR, Object3D weaponMeshR) {
    super(weaponManagers, ownerView, weaponR, weaponMeshR);
    this.reloadTime = 1.2f;
    this.bulletSpeed = 5000;
    this.bulletsPerSecond = 2;
    this.randomizeBullet = false;
    this.setTotalAmmo(12);
  }
}
