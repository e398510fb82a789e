package com.pelmerio.drawbricks.piece;

/**
 * A gun mounted on a vehicle, pointing along its +z; its "Front" marker is the muzzle.
 */
public class VehicleGunPiece extends VehiclePiece {

    public enum Category {CANNON}

    private Category category = Category.CANNON;

    public VehicleGunPiece(PieceHelper helper) {
        super(helper);
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // Throws ClassCastException unless source is a VehicleGunPiece.
        category = ((VehicleGunPiece) source).category;
        return this;
    }
}
