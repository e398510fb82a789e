/*
 * Derives four vehicle numbers from the placed pieces and the vehicle class. The block count is
 * the sum of the pieces' unscaled volumes. Weight is that count as a percentage of MAX_BLOCKS.
 * Engine force is picked within a class-specific range scaled by the block ratio, then raised by
 * the VehiclePiece multipliers. Speed compares that force with the same range. All fields are
 * computed once in the constructor.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.animation.easing.QuadEaseOut;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehiclePiece;

import java.util.ArrayList;

/**
 * The vehicle statistic.
 */
public class VehicleStat {
    public static final int MAX_BLOCKS = 2000;
    public static final int MIN_ENGINE_FORCE_LAND_VEHICLE = 25000000;
    public static final int MIN_ENGINE_FORCE_AEROPLANE = 40000000;
    public static final int MIN_ENGINE_FORCE_HELICOPTER = 70000000;
    public static final int MIN_ENGINE_FORCE_SEA_VEHICLE = 30000000;
    public static final int MAX_ENGINE_FORCE_LAND_VEHICLE = 50000000;
    public static final int MAX_ENGINE_FORCE_AEROPLANE = 60000000;
    public static final int MAX_ENGINE_FORCE_HELICOPTER = 95000000;
    public static final int MAX_ENGINE_FORCE_SEA_VEHICLE = 55000000;
    public static final int MAX_WHEELS = 24;
    public final int usedBlocks;
    public final int engineForce;
    public final int weightRate;
    public final int speedRate;

    public VehicleStat(VehicleClass vehicleClass, ArrayList<PieceView> pieceViews) {
        usedBlocks = computeUsedBlocks(pieceViews);
        engineForce = computeEngineForce(vehicleClass, usedBlocks, pieceViews);
        weightRate = computeWeightRate(usedBlocks);
        speedRate = computeSpeedRate(vehicleClass, usedBlocks, pieceViews);
    }

    /**
     * Unmatched class names leave both bounds 0. Example: a LandVehicle with 1000 blocks gives a
     * ratio of 0.5 and a range of 12,500,000 to 25,000,000; above 2000 blocks the range grows past
     * the constants.
     */
    private static int[] getEngineForceRange(VehicleClass vehicleClass, int usedBlocks) {
        int minEngineForce = 0;
        int maxEngineForce = 0;
        switch (vehicleClass.className) {
            case "LandVehicle":
                minEngineForce = MIN_ENGINE_FORCE_LAND_VEHICLE;
                maxEngineForce = MAX_ENGINE_FORCE_LAND_VEHICLE;
                break;
            case "Helicopter":
                minEngineForce = MIN_ENGINE_FORCE_HELICOPTER;
                maxEngineForce = MAX_ENGINE_FORCE_HELICOPTER;
                break;
            case "Aeroplane":
                minEngineForce = MIN_ENGINE_FORCE_AEROPLANE;
                maxEngineForce = MAX_ENGINE_FORCE_AEROPLANE;
                break;
            case "SeaVehicle":
                minEngineForce = MIN_ENGINE_FORCE_SEA_VEHICLE;
                maxEngineForce = MAX_ENGINE_FORCE_SEA_VEHICLE;
                break;
        }
        float usedBlocksRate = (float) usedBlocks / MAX_BLOCKS;
        return new int[]{
                (int) (minEngineForce * usedBlocksRate),
                (int) (maxEngineForce * usedBlocksRate)};
    }

    // Calculates the engine force based on the utilized blocks.
    private static int computeEngineForce(VehicleClass vehicleClass, int usedBlocks, ArrayList<PieceView> pieceViews) {
        // Calculates engine force range.
        int[] engineForceRange = getEngineForceRange(vehicleClass, usedBlocks);
        int minEngineForce = engineForceRange[0];
        int maxEngineForce = engineForceRange[1];
        // Calculates the total engine force multiplier.
        float engineForceMultiplier = 0.0F;
        for (PieceView pieceView : pieceViews)
            if (pieceView.piece instanceof VehiclePiece)
                engineForceMultiplier += ((VehiclePiece) pieceView.piece).getEngineForceMultiplier();
        // The ease-out term of usedBlocks over MAX_BLOCKS sets how much of the span above the
        // minimum is added. The summed multipliers then scale the total, so a multiplier sum of
        // 0.2 gives 1.2 times the base force.
        return Math.round((minEngineForce + ((maxEngineForce - minEngineForce + 1) *
                (1.0F - new QuadEaseOut().calculate(usedBlocks, MAX_BLOCKS)))) * (1.0F + engineForceMultiplier));
    }

    // Calculate the number of the utilized blocks.
    private static int computeUsedBlocks(ArrayList<PieceView> pieceViews) {
        int usedBlocks = 0;
        for (PieceView pieceView : pieceViews)
            usedBlocks += pieceView.getUnscaledWidth() * pieceView.getUnscaledDepth() *
                    pieceView.getUnscaledHeight();
        return usedBlocks;
    }

    // Calculate the weight rate based on the used blocks.
    private static int computeWeightRate(int usedBlocks) {
        // Example: 1500 blocks gives round(0.75 * 100) = 75; anything at or above 2000 blocks is
        // capped at 100.
        return Mathf.clamp(Math.round(((float) usedBlocks / MAX_BLOCKS) * 100), 0, 100);
    }

    // Calculates the speed rate from the engine force's position within its range.
    private static int computeSpeedRate(VehicleClass vehicleClass, int usedBlocks, ArrayList<PieceView> pieceViews) {
        int[] engineForceRange = getEngineForceRange(vehicleClass, usedBlocks);
        // Recomputes the engine force and range from the same inputs, so it agrees with
        // engineForce; clamping to 1..100 means the rate never shows 0.
        return Mathf.clamp(
                Math.round(Mathf.inverseLerp(engineForceRange[0], engineForceRange[1],
                        computeEngineForce(vehicleClass, usedBlocks, pieceViews)) * 100), 1, 100);
    }
}
