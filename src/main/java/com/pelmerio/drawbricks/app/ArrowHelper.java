/*
 * Manages a helper for connector pieces in vehicle creator mode: an arc line, a triangular arrow
 * and a group-number label. They sit under a hidden object that is stored on the PieceView as the
 * "arrowHelper" attribute and added to the scene. create builds it once and then calls update,
 * which redraws the label from config, mirrors it for "invert" and snaps it to the collider mesh
 * transform. setVisible toggles it, and destroy detaches it and frees its meshes on the GL thread.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RotatorPiece;
import com.pelmerio.drawbricks.piece.SocketPiece;

import java.util.ArrayList;

public class ArrowHelper {

    /**
     * Does nothing unless the activity exists and create stored the helper; config comes from the
     * "config" attribute or RotatorPiece defaults, and must provide "group" and "invert".
     */
    public static void update(PieceView pieceView) {
        MainActivity activity = pieceView.piece.helper.getActivity();
        Object3D arrowHelper = pieceView.hasAttribute("arrowHelper") ?
                (Object3D) pieceView.getAttribute("arrowHelper") : null;

        if (activity != null && arrowHelper != null) {
            ContentValues config = pieceView.hasAttribute("config") ?
                    (ContentValues) pieceView.getAttribute("config") : RotatorPiece.getDefaultValues();

            Mesh groupMesh = (Mesh) arrowHelper.find("groupMesh");
            Mesh arrowMesh = (Mesh) arrowHelper.find("arrowMesh");
            Line lineObj = (Line) arrowHelper.find("arcLine");
            // create kept the label's GLCanvas as the material tag, which is how update gets it
            // back to redraw.
            GLCanvas canvas = (GLCanvas) groupMesh.getMaterial().getTag();
            canvas.clear(0);
            canvas.setColor(0x00c700, 0.6f);
            // On the 64-pixel canvas this is a circle at (32, 32) with radius 32, filling the
            // texture behind the number.
            canvas.drawCircle(canvas.getWidth() / 2f, canvas.getWidth() / 2f, canvas.getWidth() / 2f);
            canvas.setColor(0xffffff, 0.6f);
            canvas.drawText(config.getInt("group"), 10);

            // Mirror the group and arrow positions when inverted.
            int direction = config.getBoolean("invert") ? -1 : 1;
            // The tags hold the base x from create, so repeated updates never compound: base -32
            // with invert gives 32, and clearing invert gives -32 again.
            groupMesh.position.x = (float) groupMesh.getTag() * direction;
            arrowMesh.position.x = (float) arrowMesh.getTag() * direction;

            // Turn the arc line to match the side of the group mesh.
            lineObj.quaternion.setFromAxisAngle(Vector3.up, groupMesh.position.x < 0 ? 0 : 3.1415927f);

            arrowHelper.position.copy(pieceView.colliderMesh.position);
            arrowHelper.quaternion.copy(pieceView.colliderMesh.quaternion);

            activity.render();
        }
    }

    public static void create(PieceView pieceView) {
        MainActivity activity = pieceView.piece.helper.getActivity();
        if (activity != null && pieceView.piece instanceof ConnectorPiece
                && activity.isVehicleCreatorMode()) {
            // Calling create again only refreshes the existing helper, so a second one is never
            // added to the scene.
            if (pieceView.hasAttribute("arrowHelper")) {
                ArrowHelper.update(pieceView);
                return;
            }

            Shape arcShape = new Shape();
            // Arc of radius 32 from 285 to 80 degrees, the same 32 used for the arrow and label x
            // offsets.
            arcShape.arc(0, 0, 32, Mathf.toRadians(285), Mathf.toRadians(80), false);

            // Swap the x and y axes of the arc points.
            ArrayList<Vector3> vertices = new ArrayList<>();
            for (Vector2 vec2 : arcShape.getPoints(12)) {
                vertices.add(new Vector3(vec2.y, vec2.x, 0));
            }

            Geometry arcGeometry = new Geometry();
            arcGeometry.vertices.fromList(vertices);

            Geometry arrowGeometry = new Geometry();
            // One triangle with its tip at (0, -10) and base corners at (±8, 6), drawn with
            // culling off so both faces show.
            arrowGeometry.setVertices(-8, 6, 0, 0, -10, 0, 8, 6, 0);

            // Create the group of arrow and arc.
            Object3D arrowObj3D = new Object3D();

            LineMaterial lineMaterial = new LineMaterial(0x00c700, 3);
            lineMaterial.setOpacity(0.6f);
            // Depth testing is off for all three parts so the helper draws over the pieces; render
            // order 3 for the arc and 2 for the arrow and label sets their order among themselves.
            lineMaterial.setDepthTest(false);

            Line arcLine = new Line(arcGeometry, lineMaterial);
            arcLine.setName("arcLine");
            arcLine.setLineStrip(true);
            arcLine.setRenderOrder(3);
            arrowObj3D.addChild(arcLine);

            MeshMaterial arrowMaterial = new MeshMaterial(0x00c700);
            arrowMaterial.setFaceCulling(Material.FaceCulling.NONE);
            arrowMaterial.setOpacity(0.6f);
            arrowMaterial.setDepthTest(false);

            Mesh arrowMesh = new Mesh(arrowGeometry, arrowMaterial);
            arrowMesh.setName("arrowMesh");
            arrowMesh.position.x = 32;
            arrowMesh.setRenderOrder(2);
            arrowObj3D.addChild(arrowMesh);

            int size = 20;
            PlaneGeometry planeGeometry = new PlaneGeometry(size, size);
            // The label is drawn on a 64x64 canvas whose render target textures a 20-unit plane.
            GLCanvas canvas = new GLCanvas(64, 64);
            canvas.setFont(FontUtils.getFont(activity, "BebasNeue"));
            MeshMaterial canvasMaterial = new MeshMaterial(canvas.getRenderTarget());
            canvasMaterial.setTag(canvas);
            canvasMaterial.setTransparent(true);
            canvasMaterial.setFaceCulling(Material.FaceCulling.NONE);
            canvasMaterial.setPremultipliedAlpha(true);
            canvasMaterial.setDepthTest(false);

            Mesh groupMesh = new Mesh(planeGeometry, canvasMaterial);
            groupMesh.setName("groupMesh");
            groupMesh.position.x = -32;
            groupMesh.setRenderOrder(2);
            arrowObj3D.addChild(groupMesh);

            // Direction of the connector.
            Vector3 direction = pieceView.piece.getMarkerByName("Connector").getDirection();

            // Orient the helper along the connector direction.
            arrowObj3D.quaternion.multiply(new Quaternion().lookAt(direction));

            if (pieceView.piece instanceof SocketPiece) {
                // Socket pieces get an extra quarter turn (pi/2) about X, premultiplied onto the
                // look rotation.
                arrowObj3D.quaternion.premultiply(new Quaternion().rotateX(1.5707964f));
            }

            // Mirror the mesh positions for left and right connectors.
            if (direction.isAlmostEquals(Vector3.left) || direction.isAlmostEquals(Vector3.right)) {
                // For example, a left connector moves the arrow from 32 to -32 and the label from
                // -32 to 32.
                arrowMesh.position.x *= -1;
                groupMesh.position.x *= -1;
            }

            // Keep the base x positions for update().
            arrowMesh.setTag(arrowMesh.position.x);
            groupMesh.setTag(groupMesh.position.x);

            // Hidden until shown through setVisible().
            Object3D gizmoObject = new Object3D();
            gizmoObject.setName("arrowHelper");
            gizmoObject.addChild(arrowObj3D);
            gizmoObject.setVisible(false);

            // The attribute is how update, setVisible and destroy find this helper later.
            pieceView.setAttribute("arrowHelper", gizmoObject);
            activity.getScene().addChild(gizmoObject);

            // Update to set config values and attach over the piece.
            ArrowHelper.update(pieceView);
        }
    }

    /**
     * The attribute is dropped at once, but disposal of the three child meshes is queued through
     * the GL view's queueEvent so it runs on the rendering thread; the group then leaves the
     * scene.
     */
    public static void destroy(PieceView pieceView) {
        MainActivity activity = pieceView.piece.helper.getActivity();
        if (activity == null) return;

        Object3D arrowHelper = pieceView.hasAttribute("arrowHelper") ?
                (Object3D) pieceView.getAttribute("arrowHelper") : null;
        pieceView.removeAttribute("arrowHelper");

        if (arrowHelper != null) {
            activity.getGLView().queueEvent(() -> {
                arrowHelper.find("arcLine").onDestroy();
                arrowHelper.find("arrowMesh").onDestroy();
                arrowHelper.find("groupMesh").onDestroy();
            });

            activity.getScene().removeChild(arrowHelper);
        }
    }

    /**
     * Does nothing for pieces without a helper, so callers need not check piece type or mode.
     */
    public static void setVisible(PieceView pieceView, boolean valor) {
        if (pieceView.hasAttribute("arrowHelper")) {
            Object3D arrowHelper = (Object3D) pieceView.getAttribute("arrowHelper");
            arrowHelper.setVisible(valor);
        }
    }
}
