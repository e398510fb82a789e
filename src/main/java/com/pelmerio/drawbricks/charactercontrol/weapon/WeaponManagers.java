/*
 * Keeps every WeaponManager in one list and routes lifecycle and physics events to them.
 * loadWeapons scans a character's mesh children tagged with Equipment and creates a manager for
 * each gun type or melee weapon; dragon characters also get a firebreather manager. After loading,
 * init() is called once, update() runs each step, and onCollision() forwards a contact to every
 * manager whose weapon mesh matches the touched shape. removeWeapons destroys and drops the
 * managers of one piece. The bullet pool is shared by all managers.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class WeaponManagers implements EventListeners.OnDestroyListener {
    /**
     * Holds managers for any number of pieces. One piece can own several entries, one for each
     * weapon found on it.
     */
    private final ArrayList<WeaponManager> data = new ArrayList<>(0);

    /**
     * A single pool of Bullet objects for the whole group. It is protected so manager subclasses
     * in this package can reuse bullets instead of allocating new ones.
     */
    protected final Pool<Bullet> bulletPool = new Pool<>(Bullet.class);
    public final CharacterControl characterControl;

    public WeaponManagers(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }

    public void init() {
        if (data.isEmpty()) return;
        for (WeaponManager weaponManager : data) {
            weaponManager.init();
        }
    }

    public void update(float timeStep) {
        if (data.isEmpty()) return;
        // Iterates from the end backwards.
        for (int i = data.size() - 1; i >= 0; i--) {
            data.get(i).update(timeStep);
        }
    }

    public void loadWeapons(PieceView pieceView) {
        Object3D weaponMeshR = null;
        Object3D weaponMeshL = null;
        for (int i = 0; i < pieceView.viewMesh.getChildCount(); i++) {
            Object3D child = pieceView.viewMesh.getChildAt(i);
            Object tag = child.getTag();
            // Gun types are tested before the melee category, so equipment with one of these four
            // gun types never reaches the melee branch.
            if (tag instanceof Equipment) {
                Equipment equipment = (Equipment) tag;
                if (equipment.gunType == Equipment.GunType.HANDGUN) {
                    data.add(new HandgunManager(this, pieceView, equipment, child));
                } else if (equipment.gunType == Equipment.GunType.SHOTGUN) {
                    data.add(new ShotgunManager(this, pieceView, equipment, child));
                } else if (equipment.gunType == Equipment.GunType.SUBMACHINE_GUN) {
                    data.add(new SubmachineGunManager(this, pieceView, equipment, child));
                } else if (equipment.gunType == Equipment.GunType.WATERGUN) {
                    data.add(new WatergunManager(this, pieceView, equipment, child));
                } else if (equipment.category == Equipment.Category.MELEE_WEAPON) {
                    // Punch weapons are paired across children. Each hand's mesh is remembered,
                    // and one MeleeWeaponManager holding both hands is added once both a right and
                    // a left punch weapon have been seen. A lone punch weapon gets no manager.
                    if (equipment.isPunchWeapon()) {
                        if (equipment.section == Equipment.Section.HAND_R) {
                            weaponMeshR = child;
                        } else if (equipment.section == Equipment.Section.HAND_L) {
                            weaponMeshL = child;
                        }
                        if (weaponMeshR != null && weaponMeshL != null) {
                            Equipment weaponR = (Equipment) weaponMeshR.getTag();
                            Equipment weaponL = (Equipment) weaponMeshL.getTag();
                            data.add(new MeleeWeaponManager(this, pieceView, weaponR, weaponMeshR, weaponL, weaponMeshL));
                        }
                    } else {
                        data.add(new MeleeWeaponManager(this, pieceView, equipment, child));
                    }
                }
            }
        }
        // The piece must be a CharacterPiece, or the cast throws. A dragon character gets a
        // FirebreatherManager with null equipment and mesh, so its weapon fields stay null.
        CharacterPiece characterPiece = (CharacterPiece) pieceView.piece;
        if (characterPiece.isDragonCharacter()) {
            data.add(new FirebreatherManager(this, pieceView, null, null));
        }
    }

    public void removeWeapons(PieceView pieceView) {
        // Walks backwards so removing an entry does not shift the entries still to be checked.
        // Each removed manager is destroyed before it leaves the list.
        for (int i = data.size() - 1; i >= 0; i--) {
            WeaponManager weaponManager = data.get(i);
            if (weaponManager.pieceView == pieceView) {
                weaponManager.onDestroy();
                data.remove(i);
            }
        }
    }

    /**
     * Returns only the first manager registered for the piece, even if the piece has several, and
     * returns null when none match.
     */
    public WeaponManager getWeaponManager(PieceView pieceView) {
        for (WeaponManager weaponManager : data) {
            if (weaponManager.pieceView == pieceView) {
                return weaponManager;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Destroys every manager but leaves them in the list.
        for (WeaponManager weaponManager : data) {
            weaponManager.onDestroy();
        }
    }

    public void onCollision(ContactDetails contactDetails) {
        if (data.isEmpty()) return;
        // A body counts as a character when its tag is a PieceView whose piece is a
        // CharacterPiece. Each side is checked separately, so when two characters' weapons meet,
        // both sides are notified.
        boolean isCharacterA = contactDetails.bodyA.getTag() instanceof PieceView &&
                ((PieceView) contactDetails.bodyA.getTag()).piece instanceof CharacterPiece;
        boolean isCharacterB = contactDetails.bodyB.getTag() instanceof PieceView &&
                ((PieceView) contactDetails.bodyB.getTag()).piece instanceof CharacterPiece;
        if (isCharacterA) {
            // The shape tag is expected to be an Object[] whose first element is the mesh the
            // shape belongs to. A null tag means the shape is not tied to a mesh and is skipped.
            Object[] tag = (Object[]) contactDetails.shapeA.getTag();
            if (tag != null) {
                for (int j = data.size() - 1; j >= 0; j--) {
                    WeaponManager weaponManager = data.get(j);
                    if (weaponManager.weaponMeshR == tag[0]
                            || weaponManager.weaponMeshL == tag[0]) {
                        // The manager receives the other body, the first contact constraint, and
                        // whether that other body is a character.
                        weaponManager.onCollision(contactDetails.bodyB, contactDetails.contactConstraints.get(0), isCharacterB);
                    }
                }
            }
        }
        if (isCharacterB) {
            Object[] tag = (Object[]) contactDetails.shapeB.getTag();
            if (tag != null) {
                for (int j = data.size() - 1; j >= 0; j--) {
                    WeaponManager weaponManager = data.get(j);
                    if (weaponManager.weaponMeshR == tag[0]
                            || weaponManager.weaponMeshL == tag[0]) {
                        weaponManager.onCollision(contactDetails.bodyA, contactDetails.contactConstraints.get(0), isCharacterA);
                    }
                }
            }
        }
    }
}
