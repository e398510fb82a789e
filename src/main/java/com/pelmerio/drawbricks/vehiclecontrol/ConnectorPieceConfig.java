/*
 * Holds a connector piece's motor settings: the stored speed percentage as a fraction (50 becomes
 * 0.5) and its control group as a byte.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ContentValues;

class ConnectorPieceConfig {
    public final float speed;
    public final byte group;

    public ConnectorPieceConfig(ContentValues config) {
        this.speed = config.getInt("speed") / 100f;
        this.group = (byte) config.getInt("group");
    }
}
