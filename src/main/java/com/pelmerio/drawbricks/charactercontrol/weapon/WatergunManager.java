/*
 * Configures the base gun as a water gun. It holds 100 shots and fires four per second, each
 * sending eight drops in a wide cone of radius 20 at speed 2000. The drops travel only 1000 units
 * and reload takes one second. It uses its own spark colors and a translucent, taller bullet
 * sprite.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class WatergunManager extends GunManager {
  public WatergunManager(WeaponManagers weaponManagers, PieceView ownerView, Equipment weaponR, Object3D weaponMeshR) {
    super(weaponManagers, ownerView, weaponR, weaponMeshR);
    this.reloadTime = 1;
    this.bulletSpeed = 2000;
    this.bulletsPerSecond = 4;
    this.spreadShot = true;
    this.spreadShotRadius = 20;
    this.maxBulletTravelDistance = 1000;
    // Must be set here, before init reads sparkColor for the muzzle emitter, so both muzzle and
    // impact sparks use these colors.
    this.sparkColor = new int[]{0xFF00FFFF, 0xFF0000FF, 0xFF0000FF};
    this.setTotalAmmo(100);
  }

  @Override
  protected Sprite createBulletSprite() {
    if (this.material == null) {
      final Texture map = new Texture(this.weaponManagers.characterControl.activity, R.drawable.bullet_sprite_6);
      map.setFilter(Filter.NEAREST);
      this.material = new SpriteMaterial(map);
      this.material.setDepthWrite(false);
      this.material.setTexture(map);
      // Drops are drawn at 70% opacity.
      this.material.setOpacity(0.7f);
    }
    final Sprite sprite = new Sprite();
    sprite.setWidth(32);
    sprite.setHeight(12);
    sprite.setDirection(new Vector3(0, 0, 1));
    sprite.setRenderOrder(1);
    sprite.setVisible(false);
    sprite.setMaterial(this.material);
    return sprite;
  }
}
