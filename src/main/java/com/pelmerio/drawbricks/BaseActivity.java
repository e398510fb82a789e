package com.pelmerio.drawbricks;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.app.PreloaderDialog;

import java.util.Collections;
import java.util.List;

/**
 * Base of the screens that draw a 3D scene. Each screen sets glView and renderer in its onCreate
 * (glView from its layout, renderer from glView.getRenderer()).
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * A small waiting dialog for short tasks (network requests, loads) on any screen.
     */
    public final PreloaderDialog simplePreloaderDialog = new PreloaderDialog(this);
    protected GLView glView;
    protected GLRenderer renderer;

    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog window would leak if the screen closed while it was showing.
        simplePreloaderDialog.close();
        super.onDestroy();
    }

    public GLView getGLView() {
        return glView;
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    /**
     * The scene objects that pieces are placed against (collisions, touches); none on a screen
     * that keeps no such list.
     */
    public List<Object3D> getObjects() {
        return Collections.emptyList();
    }
}
