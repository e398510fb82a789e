package com.pelmerio.bricks3dengine.extras.recast;

/**
 * The settings of a Recast build, in world units (slope in degrees). Made with a Builder.
 */
public class RecastConfig {

    public final Recast.PartitionType partitionType;
    /**
     * The size of a voxel across, and its height.
     */
    public final float cellSize;
    public final float cellHeight;
    /**
     * The agent's height (the headroom it needs), radius (how far it keeps from walls and
     * drops), the step it can climb, and the steepest slope it can walk.
     */
    public final float agentHeight;
    public final float agentRadius;
    public final float agentMaxClimb;
    public final float agentMaxSlope;

    private RecastConfig(Builder builder) {
        partitionType = builder.partitionType;
        cellSize = builder.cellSize;
        cellHeight = builder.cellHeight;
        agentHeight = builder.agentHeight;
        agentRadius = builder.agentRadius;
        agentMaxClimb = builder.agentMaxClimb;
        agentMaxSlope = builder.agentMaxSlope;
    }

    /**
     * Headroom in cells, rounded up.
     */
    int walkableHeight() {
        return (int) Math.ceil(agentHeight / cellHeight);
    }

    /**
     * Climb in cells, rounded down.
     */
    int walkableClimb() {
        return (int) Math.floor(agentMaxClimb / cellHeight);
    }

    /**
     * The climb a walkable cell step allows, in world units.
     */
    public float walkableClimbHeight() {
        return walkableClimb() * cellHeight;
    }

    /**
     * Radius in cells, rounded up.
     */
    int walkableRadius() {
        return (int) Math.ceil(agentRadius / cellSize);
    }

    public static class Builder {
        public Recast.PartitionType partitionType = Recast.PartitionType.MONOTONE;
        public float cellSize = 0.3f;
        public float cellHeight = 0.2f;
        public float agentHeight = 2.0f;
        public float agentRadius = 0.6f;
        public float agentMaxClimb = 0.9f;
        public float agentMaxSlope = 45.0f;

        public RecastConfig build() {
            return new RecastConfig(this);
        }
    }
}
