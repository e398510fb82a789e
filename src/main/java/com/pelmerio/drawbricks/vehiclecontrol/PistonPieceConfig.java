/*
 * Connector settings for a piston, adding the maximum distance read from the "max_dist" value.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ContentValues;

class PistonPieceConfig extends ConnectorPieceConfig {

    public final float maxDistance;

    public PistonPieceConfig(ContentValues values) {
        super(values);

        maxDistance = values.getFloat("max_dist");
    }

}
