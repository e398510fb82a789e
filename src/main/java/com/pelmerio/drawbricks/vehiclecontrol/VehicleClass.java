/*
 * Wraps a vehicle class name and maps the three known names to display string and drawable
 * resource ids. It also maps them to the matching physics vehicle type, which newInstance creates
 * by reflection. Unknown names map to resource id 0 and a null type.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.drawbricks.R;

public class VehicleClass {
    
    public static final String LAND_VEHICLE = "LandVehicle";
    public static final String SEA_VEHICLE = "SeaVehicle";
    public static final String AERIAL_VEHICLE = "AerialVehicle";

    /**
     * Must be non-null: every lookup switches on it or calls equals on it, and both throw
     * NullPointerException for null.
     */
    public final String className;

    public VehicleClass(String className) {
        this.className = className;
    }
    
    public int getText() {
        return getText(className);
    }

    public int getIcon() {
        return getIcon(className);
    }

    /**
     * Returns 0 for a name outside the three constants, as getText and getIcon do.
     */
    public int getButton() {
        switch (className) {
            case LAND_VEHICLE:
                return R.drawable.land_vehicle_button;
            case SEA_VEHICLE:
                return R.drawable.sea_vehicle_button;
            case AERIAL_VEHICLE:
                return R.drawable.aerial_vehicle_button;
        }
        return 0;
    }

    public static int getText(String className) {
        switch (className) {
            case LAND_VEHICLE:
                return R.string.vehicle_class_land_vehicle;
            case SEA_VEHICLE:
                return R.string.vehicle_class_sea_vehicle;
            case AERIAL_VEHICLE:
                return R.string.vehicle_class_aerial_vehicle;
            default:
                return 0;
        }
    }

    public static int getIcon(String className) {
        switch (className) {
            case LAND_VEHICLE:
                return R.drawable.vehicle_class_land_vehicle;
            case SEA_VEHICLE:
                return R.drawable.vehicle_class_sea_vehicle;
            case AERIAL_VEHICLE:
                return R.drawable.vehicle_class_aerial_vehicle;
            default:
                return 0;
        }
    }

    /**
     * The raw Class type lets newInstance cast the created object straight to Vehicle.
     */
    private static Class getRefClass(String className) {
        switch (className) {
            case LAND_VEHICLE:
                return LandVehicle.class;
            case SEA_VEHICLE:
                return SeaVehicle.class;
            case AERIAL_VEHICLE:
                return AerialVehicle.class;
            default:
                return null;
        }
    }

    /**
     * Uses Class.newInstance, which needs an accessible no-argument constructor; instantiation or
     * access failures print the stack trace and return null.
     */
    public Vehicle newInstance() {
        try {
            return (Vehicle) getRefClass(className).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Comparisons are exact and case-sensitive.
     */
    public boolean isLandVehicle() {
        return className.equals(LAND_VEHICLE);
    }

    public boolean isAerialVehicle() {
        return className.equals(AERIAL_VEHICLE);
    }

    public boolean isSeaVehicle() {
        return className.equals(SEA_VEHICLE);
    }

    @Override
    public String toString() {
        return className;
    }

}
