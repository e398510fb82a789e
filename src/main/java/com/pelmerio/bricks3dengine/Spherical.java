package com.pelmerio.bricks3dengine;

import com.pelmerio.bricks3dengine.math.Vector3;

public class Spherical {
    public float radius = 1;
    public float phi = 0; // up / down towards top and bottom pole
    public float theta = 0; // around the equator of the sphere

    public Spherical(){
    }

    public Spherical set(float radius, float phi, float theta){
        this.radius = radius;
        this.phi = phi;
        this.theta = theta;

        return this;
    }

    public Spherical makeSafe(){
        final float EPS = 0.000001f;
        // Keeps phi 1e-6 away from 0 and π, so it never sits exactly on a pole.
        phi = (float) Math.max(EPS, Math.min(Math.PI - EPS, phi));
        return this;
    }

    public Spherical setFromVector3(Vector3 v){
        radius = v.length();
        // A zero-length vector gets both angles 0 instead of dividing by zero.
        if (radius == 0){
            theta = 0;
            phi = 0;
        } else {
            theta = (float) Math.atan2(v.x, v.z); // equator angle around y-up axis
            // The clamp keeps acos defined when rounding pushes y / radius just past ±1.
            phi = (float) Math.acos(Math.max(-1, Math.min(1, v.y / radius))); // polar angle
        }

        return this;
    }
}
