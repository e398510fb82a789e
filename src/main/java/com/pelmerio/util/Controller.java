/*
 * Handles brick selection and the on-screen controller that moves or turns the selected bricks in
 * the DrawBricks scene. Selecting adds an enlarged, unlit copy of the brick's geometry as an
 * outline and keeps it in selectedObjects. Each outline's tag is the brick mesh it outlines, and
 * each mesh's tag is its brick index. Controller buttons change the outlines first and then copy
 * each outline's position, or its position and rotation, onto its mesh. Every press ends with a
 * redraw.
 */
package com.pelmerio.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.DrawBricks;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;

public class Controller
{
    /**
     * Opaque orange (ARGB) used for every outline.
     */
    public static final int OUTLINE_COLOR = 0xffffa000;
    private DrawBricks drawBricks;
    /**
     * Holds outline meshes, not the bricks themselves; each entry's tag is the selected brick
     * mesh.
     */
    private ArrayList<Object3D> selectedObjects = new ArrayList<>();

    public Controller(DrawBricks drawBricks)
    {
        this.drawBricks = drawBricks;
    }

    /**
     * Selects the specified mesh
     * @param targetObject
     */
    public void selectObject(Object3D targetObject)
    {
        // If the target object has already been selected
        // we use this to deselect it.
        for (Object3D object : selectedObjects)
        {
            // Outlines are matched to their brick by identity through the tag. The loop returns
            // right after the removal, so the list is never changed while it is still being
            // iterated.
            if (object.getTag() == targetObject)
            {
                drawBricks.getScene().removeObject(object);
                selectedObjects.remove(object);
                return;
            }
        }

        // The outline material ignores lighting, so every outline shows the same flat color.
        MeshMaterial meshMaterial = new MeshMaterial(OUTLINE_COLOR);
        meshMaterial.setSide(2);
        meshMaterial.setEnableLighting(false);

        // The outline mesh
        Mesh outlineMesh = new Mesh(targetObject.getGeometry(), meshMaterial);
        outlineMesh.position.set(targetObject.position.x, targetObject.position.y, targetObject.position.z);
        outlineMesh.quaternion.set(targetObject.quaternion.x, targetObject.quaternion.y, targetObject.quaternion.z, targetObject.quaternion.w);
        outlineMesh.scale.multiplyScalar(1.10f);
        // The tag ties the outline back to its brick, which selectObject uses to deselect it and
        // the controller uses to move it.
        outlineMesh.setTag(targetObject);

        // Add the mesh to the list of selected objects
        selectedObjects.add(outlineMesh);

        // Adds the mesh to the scene
        drawBricks.getScene().addObject(outlineMesh);
    }

    /**
     * Remove all selected objects
     * @return  True if objects were removed
     */
    public boolean deselectAllObjects()
    {
        if (selectedObjects.size() > 0)
        {
            // If exists any selected object, remove them
            for (Object3D object : selectedObjects)
            {
                drawBricks.getScene().removeObject(object);
            }

            // The scene is cleaned first and then the list, so no outline stays drawn after it
            // leaves the list.
            selectedObjects.clear();

            return true;
        }

        return false;
    }

    /**
     * Attach touch listener for all controller views
     *
     * @param view The layout container for the controller view
     */
    public void attachViews(final LinearLayout view)
    {
        View.OnTouchListener onTouchListener = new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Each controller view's tag names its action. A view with no tag would throw
                // here, and a tag that matches no action only triggers a redraw.
                String action = v.getTag().toString();
                ImageView imageView = (ImageView) view.findViewById(R.id.IVController);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        if (action.equals("move_up"))
                        {
                            imageView.setImageResource(R.drawable.controller_move_up);
                            for (Object3D object : selectedObjects)
                            {
                                // Each move is one whole brick (64 units) along x or z. Only the
                                // moved axis is copied to the brick mesh, because every other
                                // value already matches the outline.
                                object.position.x -= BrickBuilder.DEFAULT_SIZE;
                                ((Mesh)object.getTag()).position.x = object.position.x;
                            }
                        }
                        else if (action.equals("move_down"))
                        {
                            imageView.setImageResource(R.drawable.controller_move_down);
                            for (Object3D object : selectedObjects)
                            {
                                object.position.x += BrickBuilder.DEFAULT_SIZE;
                                ((Mesh)object.getTag()).position.x = object.position.x;
                            }
                        }
                        else if (action.equals("move_left"))
                        {
                            imageView.setImageResource(R.drawable.controller_move_left);
                            for (Object3D object : selectedObjects)
                            {
                                object.position.z += BrickBuilder.DEFAULT_SIZE;
                                ((Mesh)object.getTag()).position.z = object.position.z;
                            }
                        }
                        else if (action.equals("move_right"))
                        {
                            imageView.setImageResource(R.drawable.controller_move_right);
                            for (Object3D object : selectedObjects)
                            {
                                object.position.z -= BrickBuilder.DEFAULT_SIZE;
                                ((Mesh)object.getTag()).position.z = object.position.z;
                            }
                        }
                        else if (action.equals("rotate"))
                        {
                            imageView.setImageResource(R.drawable.controller_rotate);

                            BrickBuilder brickBuilder = drawBricks.getBrickBuilder(); // Current brick builder

                            for (Object3D object : selectedObjects)
                            {
                                // The cast needs every selected brick mesh to carry its brick
                                // index as an Integer tag.
                                Mesh mesh = (Mesh)object.getTag();

                                // Current brick reference
                                BrickBuilder.Brick brick = brickBuilder.brickAtIndex((int)mesh.getTag());

                                // Rotate the outline mesh
                                object.rotateY((float)Math.PI / 2f);

                                // If brick width is different than brick depth
                                // it will be necessary to translate the outline mesh
                                if (brick.getWidth() < brick.getDepth())
                                {
                                    // Bricks whose width and depth differ are shifted half a unit
                                    // after the quarter turn, so they stay on the grid. A slope
                                    // brick (width 128, depth 64) takes the second branch, which
                                    // uses -32 on z instead of +32.
                                    object.translateX(BrickBuilder.DEFAULT_SIZE / 2).translateZ(BrickBuilder.DEFAULT_SIZE / 2);
                                }
                                else if (brick.getWidth() > brick.getDepth())
                                {
                                    object.translateX(BrickBuilder.DEFAULT_SIZE / 2).translateZ(-BrickBuilder.DEFAULT_SIZE / 2);
                                }

                                // Apply the outline properties to the mesh
                                mesh.position.set(object.position.x, object.position.y, object.position.z);
                                mesh.quaternion.set(object.quaternion.x, object.quaternion.y, object.quaternion.z, object.quaternion.w);
                            }

                        }

                        // Every press redraws, even when nothing is selected.
                        drawBricks.render();

                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                        // On release the controller picture goes back to its idle image, whichever
                        // button was pressed.
                        imageView.setImageResource(R.drawable.controller); // Restore image default
                        break;
                    }
                }

                // Returning false leaves the touch event unconsumed.
                return false;
            }
        };

        // One listener serves all five controller views; it tells them apart by their tags.
        view.findViewById(R.id.VControllerMoveUp).setOnTouchListener(onTouchListener);
        view.findViewById(R.id.VControllerMoveRight).setOnTouchListener(onTouchListener);
        view.findViewById(R.id.VControllerMoveDown).setOnTouchListener(onTouchListener);
        view.findViewById(R.id.VControllerMoveLeft).setOnTouchListener(onTouchListener);
        view.findViewById(R.id.VControllerRotate).setOnTouchListener(onTouchListener);
    }
}
