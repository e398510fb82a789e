package com.pelmerio.drawbricks.vehiclecontrol;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.animation.easing.QuadEaseOut;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class VehicleUtils {
    // Constants for blocks and engine forces
    public static final int MAX_BLOCKS = 2000; // Maximum number of blocks for vehicle construction
    public static final int MAX_ENGINE_FORCE_HELICOPTER = 9200000; // Maximum engine force for helicopters
    public static final int MIN_ENGINE_FORCE_HELICOPTER = 7200000; // Minimum engine force for helicopters
    public static final int MAX_ENGINE_FORCE_AEROPLANE = 6400000; // Maximum engine force for airplanes
    public static final int MIN_ENGINE_FORCE_AEROPLANE = 5200000; // Minimum engine force for airplanes
    public static final int MAX_ENGINE_FORCE_LAND_VEHICLE = 4800000; // Maximum engine force for land vehicles
    public static final int MIN_ENGINE_FORCE_LAND_VEHICLE = 2400000; // Minimum engine force for land vehicles

    /**
     * Gets the engine force range (min and max) for a given vehicle type.
     *
     * @param vehicleType The vehicle type
     * @return An array containing the minimum and maximum engine forces
     */
    private static int[] getEngineForceRange(@NonNull final String vehicleType) {
        // Any vehicle type other than the three listed leaves both bounds at 0.
        int minEngineForce = 0;
        int maxEngineForce = 0;

        // Set engine force range for each vehicle type
        switch (vehicleType) {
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
        }

        return new int[]{minEngineForce, maxEngineForce};
    }

    /**
     * Computes the engine force for a vehicle based on its type and the number of blocks.
     * The engine force is also influenced by the power factor of the pieces used in the vehicle.
     *
     * @param vehicleType The vehicle type
     * @param pieces      The list of vehicle pieces
     * @return The calculated engine force
     */
    public static int computeEngineForce(@NonNull final String vehicleType, @NonNull final ArrayList<PieceView> pieces) {
        // Get the engine force range based on vehicle type
        final int[] range = getEngineForceRange(vehicleType);
        final int minEngineForce = range[0];
        final int maxEngineForce = range[1];

        // If the number of blocks exceeds the limit, cap the engine force at a lower value
        final int blocks = computeUsedBlocks(pieces);
        if (blocks > MAX_BLOCKS) {
            // Over MAX_BLOCKS the force drops to 10% of the minimum, e.g. 240000 for a land
            // vehicle.
            return (int) (minEngineForce * 0.1F);
        }

        int count = 0;
        float result = 0;

        // Sum the power factors of the vehicle's pieces
        for (final PieceView pieceView : pieces) {
            final short factor = pieceView.piece.getPowerFactor();
            if (factor != 0) {
                // Power factors are negated and scaled down by 10, so factor 5 adds -0.5. Pieces
                // with factor 0 are ignored and not counted in the average.
                result += (float) -factor / 10;
                count++;
            }
        }

        // Calculate the proportion of engine force based on the block count
        float ratio = 1 - new QuadEaseOut().calculate(blocks, 0, 1, MAX_BLOCKS);

        // Calculate the final engine force, influenced by the power factor
        final float power = minEngineForce + (maxEngineForce - minEngineForce + 1) * ratio;
        // An average power factor is weighted by the ratio. With mean -0.5 and ratio 1 the force
        // is multiplied by 1.5, so it can exceed the type's maximum.
        return Math.round(power * (count > 0 ? 1 - ((result / count) * ratio) : 1));
    }

    /**
     * Computes the weight rate based on the number of blocks used.
     * The result is a percentage, clamped between 0 and 100.
     *
     * @param pieces The list of vehicle pieces
     * @return The weight rate (0 to 100)
     */
    public static int computeWeightRate(@NonNull final ArrayList<PieceView> pieces) {
        // Calculate the number of blocks used by the pieces
        final int blocks = computeUsedBlocks(pieces);

        // Calculate the weight rate as a percentage of the maximum allowed blocks
        return Mathf.clamp(Math.round(((float) blocks / MAX_BLOCKS) * 100), 0, 100);
    }

    /**
     * Computes the speed rate of the vehicle based on its engine force.
     * The speed rate is a percentage, clamped between 1 and 100.
     *
     * @param vehicleType The vehicle type
     * @param pieces      The list of vehicle pieces
     * @return The speed rate (1 to 100)
     */
    public static int computeSpeedRate(@NonNull final String vehicleType, @NonNull final ArrayList<PieceView> pieces) {
        // Get the engine force range based on vehicle type
        final int[] range = getEngineForceRange(vehicleType);
        final int minEngineForce = range[0];
        final int maxEngineForce = range[1];

        // Calculate the speed rate based on the current engine force and its range
        return Mathf.clamp(Math.round(((float) (computeEngineForce(vehicleType, pieces) - minEngineForce) /
                (maxEngineForce - minEngineForce)) * 100), 1, 100);
    }

    /**
     * Computes the number of blocks used by the pieces.
     * This is done by adding up the volume (width, height, depth) of each piece.
     *
     * @param pieces The list of vehicle pieces
     * @return The total number of blocks used
     */
    public static int computeUsedBlocks(@NonNull final ArrayList<PieceView> pieces) {
        int blocks = 0;

        // Sum up the block volume for each piece based on its dimensions
        for (final PieceView pieceView : pieces) {
            // Dimensions are "WxHxD" strings, so "2x1x4" counts as 8 blocks. Fewer than three
            // parts, or a non-numeric part, throws instead of being skipped.
            final String[] dimension = pieceView.piece.getDimension().split("x");
            final int width = Integer.parseInt(dimension[0]);
            final int height = Integer.parseInt(dimension[1]);
            final int depth = Integer.parseInt(dimension[2]);
            blocks += width * height * depth;
        }

        return blocks;
    }
}
