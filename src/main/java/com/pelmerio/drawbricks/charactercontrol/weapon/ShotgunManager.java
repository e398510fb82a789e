/*
 * Configures the base gun as a shotgun. It holds 5 shells, fires once per second, and each shot
 * sends eight pellets in a cone of radius 6 at speed 5000 that expire after 5000 units. It reloads
 * in 1.5 seconds, does not jitter the muzzle, and kicks up to 10 degrees. Pellets use a small
 * square sprite.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class ShotgunManager extends GunManager {
  public ShotgunManager(WeaponManagers weaponManagers, PieceView ownerView, Equipment weaponR, Object3D weaponMeshR) {
    super(weaponManagers, ownerView, weaponR, weaponMeshR);
    this.reloadTime = 1.5f;
    this.bulletSpeed = 5000;
    this.bulletsPerSecond = 1;
    this.recoilAngle = 20;
    this.spreadShot = true;
    this.maxBulletTravelDistance = 5000;
    this.randomizeBullet = false;
    this.setTotalAmmo(5);
  }

  @Override
  protected Sprite createBulletSprite() {
    if (this.material == null) {
      final Texture map = new Texture(this.weaponManagers.characterControl.activity, R.drawable.bullet_sprite_1);
      map.setFilter(Filter.NEAREST);
      this.material = new SpriteMaterial(map);
      this.material.setDepthWrite(false);
      this.material.setTexture(map);
    }
    final Sprite sprite = new Sprite();
    // Pellets are 8 by 8 and, unlike the base sprite, get no direction.
    sprite.setWidth(8);
    sprite.setHeight(8);
    sprite.setRenderOrder(1);
    sprite.setVisible(false);
    sprite.setMaterial(this.material);
    return sprite;
  }
}
