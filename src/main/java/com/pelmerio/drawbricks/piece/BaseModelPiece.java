package com.pelmerio.drawbricks.piece;

import java.util.ArrayList;

/**
 * A piece built from a model file: the model loader hands it the colors listed for it, the
 * reflection flag of its model objects and the markers found in the model.
 */
public interface BaseModelPiece {

    void setColors(Object[] colors);

    void setUseReflectionMaterial(boolean useReflectionMaterial);

    void setMarkers(ArrayList<Marker> markers);
}
