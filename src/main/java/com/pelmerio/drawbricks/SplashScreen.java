/*
 * Shows a splash screen while it renders every brick type once offscreen and saves each image as
 * that brick's sample picture, then opens the DrawBricks activity. The OpenGL view calls onReady
 * once to build the camera, lights and a single mesh, then calls onDrawFrame after each render.
 * That handler saves the frame for the current brickIndex, swaps the mesh's geometry and material
 * to the next brick and renders again. When every brick is done it starts the main activity. The
 * splash stays up for at least SPLASH_TIMEOUT from onCreate.
 */
package com.pelmerio.drawbricks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.pelmerio.bricks3dengine.Camera;
import com.pelmerio.bricks3dengine.OpenGLView;
import com.pelmerio.bricks3dengine.Scene;
import com.pelmerio.bricks3dengine.Vector3;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.util.BrickBuilder;

public class SplashScreen extends Activity
{
    /**
     * Time in milliseconds that the splash screen should be visible
     */
    private static int SPLASH_TIMEOUT = 2000;

    private OpenGLView openGLView;
    private BrickBuilder brickBuilder;
    private Scene scene;
    private Camera.PerspectiveCamera camera;
    private Mesh mesh;
    /**
     * Index of the brick now being rendered. onReady draws brick 0, and each onDrawFrame saves
     * that brick's image and then moves on.
     */
    private int brickIndex = 0;
    private long startTime = 0;

    public SplashScreen()
    {
        // This scene is replaced in onReady; only the one built there is ever rendered.
        scene = new Scene();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        // startTime is taken before the bricks are rendered, so rendering time counts toward the
        // splash timeout.
        startTime = System.currentTimeMillis();

        brickBuilder = new BrickBuilder(this);
        openGLView = (OpenGLView) findViewById(R.id.OpenGLView);

        generateBrickSample();
    }

    /**
     * Update the zoom of the camera based on the width and depth of the brick
     */
    private void updateCameraZoom()
    {
        BrickBuilder.Brick brick = brickBuilder.brickAtIndex(brickIndex);

        // Zoom 1 is used when neither side is 64. If both width and depth are 64 the zoom is 1.6,
        // and if only one of them is 64 it is 1.2. A slope brick with width 128 and depth 64
        // therefore gets 1.2.
        camera.setZoom(1);

        if (brick.getWidth() == 64 && brick.getDepth() == 64)
        {
            camera.setZoom(1.6f);
        }
        else if (brick.getWidth() == 64 && brick.getDepth() != 64)
        {
            camera.setZoom(1.2f);
        }
        else if (brick.getWidth() != 64 && brick.getDepth() == 64)
        {
            camera.setZoom(1.2f);
        }

        // The zoom only takes effect once the projection matrix is rebuilt.
        camera.updateProjectionMatrix();
    }

    /**
     * Start the main program activity
     */
    private void startMainActivity()
    {
        // Time still left before the minimum splash time; if rendering took 1500 ms, the delay is
        // 2000 - 1500 = 500 ms.
        final long delay = SPLASH_TIMEOUT - (System.currentTimeMillis() - startTime);

        if (delay <= 0)
        {
            startActivity(new Intent(SplashScreen.this, DrawBricks.class));
            SplashScreen.this.finish();
        }
        else
        {
            // Start the main activity after a delay
            runOnUiThread(new Runnable() {
                public void run()
                {
                    // The Handler is built inside runOnUiThread, so it binds to the main thread's
                    // looper and the delayed start runs there.
                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            startActivity(new Intent(SplashScreen.this, DrawBricks.class));
                            SplashScreen.this.finish();
                        }
                    }, delay);
                }
            });
        }
    }

    /**
     * Generate all the brick sample images
     */
    private void generateBrickSample()
    {
        // The view is set up in this order: both listeners first, then init(), so both are in
        // place when OpenGL becomes ready.
        openGLView.setClearColor(0);
        openGLView.setOnDrawFrameListener(new OpenGLView.OnDrawFrameListener() {
            public void onDrawFrame()
            {
                Bitmap bitmap = openGLView.generateBitmap();
                // The frame just drawn belongs to brickIndex, so it is saved before the index
                // moves on.
                brickBuilder.brickAtIndex(brickIndex).createSampleImage(bitmap);

                brickIndex++;
                if (brickIndex < brickBuilder.getCount())
                {
                    BrickBuilder.Brick brick = brickBuilder.brickAtIndex(brickIndex);
                    // One mesh is reused for every brick; only its geometry and material change
                    // between frames.
                    mesh.setGeometry(brick.getGeometry());
                    mesh.setMaterial(brick.getMaterial(0xffffffff)); // white

                    updateCameraZoom();

                    openGLView.render(scene, camera);
                }
                else
                {
                    // Reached after the last brick's image is saved, so every brick has a sample
                    // before the main activity opens.
                    startMainActivity();
                }
            }
        });

        // Configure the scene and call some initial methods when OpenGL is ready
        openGLView.setOnReadyListener(new OpenGLView.OnReadyListener() {
            public void onReady(float surfaceWidth, float surfaceHeight)
            {
                // Add the camera and set the position
                camera = new Camera.PerspectiveCamera(6, surfaceWidth / surfaceHeight, 1, 10000);
                // The camera sits on a fixed diagonal and looks at the origin, so every brick is
                // seen from the same angle.
                camera.position.set(1200, 800, 1200);
                camera.lookAt(new Vector3());

                // Must come after the camera is created, because it changes the camera's zoom.
                updateCameraZoom();

                // Add the light sources
                scene = new Scene();
                scene.addObject(new AmbientLight(0xff606060));
                DirectionalLight directionalLight = new DirectionalLight(0xffffffff);
                directionalLight.position.set(1, 0.75f, 0.5f).normalize();
                scene.addObject(directionalLight);

                // brickIndex is still 0 here, so the brick list must hold at least one brick.
                BrickBuilder.Brick brick = brickBuilder.brickAtIndex(brickIndex);

                mesh = new Mesh(brick.getGeometry(), brick.getMaterial(0xffffffff)); // white
                scene.addObject(mesh);

                // Render the scene
                openGLView.render(scene, camera);
            }
        });

        openGLView.init();
    }

}
