package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.extras.recast.Recast;
import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;

/**
 * Builds a navigation mesh from world triangles with Recast.
 */
public class NavMeshGenerator {

    /**
     * triangles: x, y, z per corner, three corners per triangle, in world space. Regions join
     * across steps the agent can climb, and a point belongs to a region up to the agent's height
     * above or below it. A scene with nothing walkable gives a mesh without regions.
     */
    public static NavMesh generate(float[] triangles, RecastConfig config) {
        return new NavMesh(Recast.buildPolygons(triangles, config),
                config.walkableClimbHeight() + config.cellHeight * 0.01f, config.agentHeight);
    }
}
