/*
 * Debug helpers that drive MainActivity directly, either loading test content or building a maze
 * scene. openTestFile opens a ".brk" file from the gallery directory, or places a single catalog
 * piece found by numeric id or by name. For a file, once a frame has been drawn it zooms in and
 * enters character control on the first character or minigame piece it finds. generateMaze clears
 * the scene and turns a MazeGenerator map into wall pieces of one stretchable piece. It then
 * merges adjoining walls, centers the result on the origin and adds every wall to the scene.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.MazeGenerator;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TransformablePiece;
import com.pelmerio.drawbricks.tool.CharacterControlTool;
import com.pelmerio.drawbricks.tool.PencilTool;

import java.io.File;
import java.util.ArrayList;

public class DevelopmentUtils {

    /**
     * A null name does nothing. A name ending in ".brk" is treated as a gallery file; any other
     * name is a piece id or piece name.
     */
    public static void openTestFile(MainActivity activity, String fileName) {
        if (fileName == null) {
            return;
        }
        if (fileName.endsWith(".brk")) {
            final GLRenderer renderer = activity.getRenderer();
            // The cast assumes the tool registered as "character_control" is a
            // CharacterControlTool; any other type throws ClassCastException here.
            final CharacterControlTool characterControlTool = (CharacterControlTool) activity.tools
                    .get("character_control");
            activity.runOnUiThread(() -> {
                final File file = new File(FileManager.getGalleryDir(activity), fileName);
                final FileInfo fileInfo = new FileInfo(file, false);
                // The file is opened in vehicle mode only when its FileInfo type is "vehicle". The
                // lambda runs once opening has finished.
                activity.openFile(file.getPath(), fileInfo.type.equals("vehicle"), () -> {
                    // The piece search is queued with runOnEndDrawFrame, so it runs at the end of
                    // a drawn frame rather than directly inside the open callback.
                    renderer.runOnEndDrawFrame(() -> {
                        activity.getOrbitControls().zoomIn(4f);
                        activity.render();
                        activity.preloaderDialog.closeOnUiThread();
                        // Enter the first character or minigame piece found.
                        for (Object3D object : activity.objects) {
                            if (PieceHelper.isPiece(object)) {
                                final PieceView pieceView = (PieceView) object.getTag();
                                if (pieceView.piece instanceof CharacterPiece || pieceView.piece
                                        .getInteractionMode() == Interaction.Mode.MINIGAME) {
                                    characterControlTool.startCharacterControlMode(pieceView);
                                    break;
                                }
                            }
                        }
                    });
                    activity.render();
                });
            });
        } else {
            final PieceHelper pieceHelper = activity.getPieceHelper();
            final Piece piece;
            // Only all-digit names are looked up as ids: "3001" is an id, but "3001a" is looked up
            // by name.
            if (fileName.matches("[0-9]+")) {
                piece = pieceHelper.getPieceById(Integer.parseInt(fileName));
            } else {
                piece = pieceHelper.getPieceByName(fileName);
            }
            // An unknown id or name leaves the scene unchanged.
            if (piece != null) {
                activity.setCurrentPiece(piece);
                final PencilTool pencilTool = (PencilTool) activity.tools.get("pencil");
                // Builds a synthetic hit on the visual grid's ghost mesh with an upward normal, as
                // if the grid were tapped. This lets the pencil tool place the current piece
                // there.
                final RaycastHit hit = new RaycastHit();
                hit.object = activity.getVisualGrid().ghostMesh;
                hit.normal.copy(Vector3.up);
                pencilTool.onActionSelection(hit);
                activity.getOrbitControls().zoomIn(4f);
                activity.render();
            }
        }
    }

    public static void generateMaze(MainActivity activity) {
        activity.clear();

        final int rows = 16;
        final int columns = 16;
        // The maze has 16 by 16 cells with a cell size of 8. In the map that makeMap returns, only
        // cells equal to 1 become walls.
        final MazeGenerator maze = new MazeGenerator(rows, columns);
        maze.setCellSize(8);
        maze.generate();
        final byte[][] map = maze.makeMap();
        final PieceHelper pieceHelper = activity.getPieceHelper();
        // The cast requires piece 9160 to be a TransformablePiece. Every wall starts from its
        // values, with height, width and depth overridden below.
        final TransformablePiece piece = (TransformablePiece) pieceHelper.getPieceById(9160);
        final int[] colors = new int[]{0xFFE0E0E0};
        final ContentValues pieceValues = piece.getValues().clone();
        pieceValues.put("height", new float[]{36f, 36f});
        pieceValues.put("width", new float[]{12f, 12f});
        pieceValues.put("depth", 12f);
        // Cell j of row i is placed at x = 192 + 384 * j and z = 192 + 384 * i, always at y = 576.
        // For example, map[2][3] lands at (1344, 576, 960).
        final float offset = 192f;
        final float spacing = 384f;
        final float height = 576f;
        final ArrayList<PieceView> pieceViews = new ArrayList<>();

        maze.print();

        float x, z = offset;
        for (int i = 0; i < map.length; i++) {
            x = offset;
            for (int j = 0; j < map[i].length; j++) {
                if (map[i][j] == 1) {
                    // Each wall gets its own clone of the values, so a later merge can resize one
                    // wall without affecting the others.
                    final PieceView pieceView = new PieceView(piece, colors, new Vector3(x, height, z),
                            Quaternion.identity, pieceValues.clone());
                    pieceViews.add(pieceView);
                }
                x += spacing;
            }
            z += spacing;
        }

        // Merge touching walls aligned on the same axis into a single piece, restarting after each merge.
        final Box3 box = new Box3();
        final Box3 neighborBox = new Box3();
        final Box3 boxMerged = new Box3();
        // Each merge removes two views and appends one, so the count drops by one each time and
        // the loop must end. It finishes after a full pass from the end finds no mergeable pair.
        for (int i = pieceViews.size() - 1; i >= 0; i--) {
            final PieceView pieceView = pieceViews.get(i);
            pieceView.computeBoundingBox(box);
            for (int j = 0; j < pieceViews.size(); j++) {
                final PieceView neighbor = pieceViews.get(j);
                if (pieceView != neighbor) {
                    neighbor.computeBoundingBox(neighborBox);
                    // sameZ means both boxes span the same z range, so they sit in one row along
                    // x. sameX means they share an x range and sit in one column along z.
                    final boolean sameZ = Mathf.isAlmostEquals(box.min.z, neighborBox.min.z)
                            && Mathf.isAlmostEquals(box.max.z, neighborBox.max.z);
                    final boolean sameX = Mathf.isAlmostEquals(box.min.x, neighborBox.min.x)
                            && Mathf.isAlmostEquals(box.max.x, neighborBox.max.x);
                    // Walls merge only when their boxes intersect, which includes touching, and
                    // are aligned on one axis.
                    if (box.intersects(neighborBox) && (sameZ || sameX)) {
                        boxMerged.union(box, neighborBox);
                        final Vector3 size = boxMerged.getSize();
                        pieceViews.remove(pieceView);
                        pieceViews.remove(neighbor);
                        final ContentValues newPieceValues = pieceValues.clone();
                        if (sameZ) {
                            // A row merge sets width from the union's x size: a union 768 units
                            // wide gives a width of 24. Depth keeps its value of 12.
                            float newWidth = size.x / 32f;
                            newPieceValues.put("width", new float[]{newWidth, newWidth});
                        } else {
                            // A column merge sets depth from the z size instead, and width stays
                            // at 12.
                            newPieceValues.put("depth", size.z / 32f);
                        }
                        // The merged view is centered on the union box with identity rotation.
                        final PieceView newPieceView = new PieceView(piece, colors, boxMerged.getCenter(),
                                Quaternion.identity, newPieceValues);
                        pieceViews.add(newPieceView);
                        // Setting i to the list size, then breaking, makes the outer decrement
                        // resume at the last index, which holds the newly merged view.
                        i = pieceViews.size();
                        break;
                    }
                }
            }
        }

        // The box is reset and grown over every wall to find the center of the whole maze.
        boxMerged.makeEmpty();
        for (PieceView pieceView : pieceViews) {
            boxMerged.union(pieceView.computeBoundingBox(box));
        }
        final Vector3 center = boxMerged.getCenter();

        for (PieceView pieceView : pieceViews) {
            // Only x and z are shifted, so the maze is centered on the origin horizontally while
            // its height stays unchanged.
            pieceView.colliderMesh.translate(-center.x, 0f, -center.z);
            // Keeps the view mesh in step with the collider that was just moved.
            pieceView.updateViewMeshTransform();
            activity.objects.add(pieceView.colliderMesh);
            pieceHelper.addToScene(pieceView);
        }

        activity.render();
    }

}
