/*
 * Builds the physics world for a scene and keeps it in step with the rendered pieces. The
 * constructor sets world parameters and adds a ground plane, five wall planes with their meshes,
 * the controlled character's body with its equipment colliders, and a heightfield body when the
 * activity has terrain. createBody adds a body for a piece mesh, choosing kinematic,
 * fixed-in-place or dynamic handling. destroyPiece and update share the destroyedPieces queue:
 * update steps the world and then erases queued pieces once their timer expires or their body
 * sleeps, and destroy frees the wall resources and erases whatever is still queued.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.CameraFadeMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.CharacterBody;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ExplosivePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import java.util.ArrayList;

/**
 * Gerencia as propriedades e definições físicas.
 */
public class PhysicsManager {
    /**
     * Fator usado para escalar as propriedades de peso no jogo.
     */
    public static final short SCALE = 64;
    /**
     * Inverso de SCALE.
     */
    public static final float INV_SCALE = 1.0f / SCALE;
    /**
     * Aceleração da gravidade.
     */
    public static final short GRAVITY = (short) (-10 * 64);

    /**
     * Instância do mundo da simulação.
     */
    public final World world = new World();
    /**
     * Atividade principal do aplicativo.
     */
    private final MainActivity activity;
    /**
     * Colisores em cache.
     */
    private final ArrayAssoc<Shape> cachedShapes = new ArrayAssoc<>();
    /**
     * Peças que foram destruídas.
     */
    private final ArrayList<PieceView> destroyedPieces = new ArrayList<>(0);
    /**
     * Corpo do chão.
     */
    private Body groundBody;
    /**
     * Corpos das paredes.
     */
    private final Body[] wallBodies = new Body[5];
    /**
     * Malha das paredes.
     */
    private final Mesh[] wallMeshes = new Mesh[5];
    /**
     * Geometria das paredes.
     */
    private PlaneGeometry wallGeometry;
    /**
     * Material das paredes.
     */
    private CameraFadeMaterial wallMaterial;

    /**
     * Sets the world's sleep speed limit, scaled gravity and broadphase tree fatten factor before
     * any body is added, then builds walls, then the character body.
     */
    public PhysicsManager(MainActivity mainActivity) {
        activity = mainActivity;
        world.setSleepSpeedLimit(6.0f);
        // GRAVITY is -10 times the game scale of 64, so bodies accelerate at -640 units per second
        // squared along y.
        world.setGravity(0, GRAVITY, 0);
        world.broadphase.tree.setFattenFactor(8.0f);

        createWalls();
        createCharacterBody();

        if (activity.hasTerrain()) {
            TerrainManager terrainManager = activity.getTerrainManager();

            // The heightfield comes from the terrain's height map and element size; the body is
            // handed to the terrain manager so destroy can clear it later.
            HeightfieldShape heightfieldShape = new HeightfieldShape(terrainManager.getHeightMapAsFloatArray(), terrainManager.getElementSize());
            Body body = new Body();
            body.addShape(heightfieldShape);

            terrainManager.setBody(body);

            world.addBody(body);
        }
    }

    /**
     * Cria o corpo físico do personagem.
     */
    private void createCharacterBody() {
        ControllableCharacter character = activity.getControllableCharacter();

        // The character body takes its mass and shapes from the character piece's collider; its
        // fall speed is -40 times SCALE, which is -2560.
        CharacterBody body = new CharacterBody();
        body.setTag(character.pieceView);
        body.setMass(character.pieceView.colliderShape.mass);

        for (Shape collisionShape : (character.pieceView.colliderShape.shapes)) {
            body.addShape(collisionShape);
        }
        body.setVisualObject(character.pieceView.colliderMesh);
        body.setJumpSpeed(character.piece.getJumpSpeed());
        body.setFallSpeed(-40 * SCALE);

        world.addBody(body);

        // The body must be stored on the piece view before createEquipmentShapes runs, because
        // that method adds shapes through pieceView.body.
        character.pieceView.body = body;

        createEquipmentShapes(character.pieceView);
    }

    /**
     * Cria os corpos dos itens equipáveis do personagem.
     *
     * @param pieceView visualização da peça do personagem
     */
    private void createEquipmentShapes(PieceView pieceView) {
        // Updates the mesh matrix before bone root transforms are read below, so the equipment
        // colliders start from the current pose.
        SkinnedMesh mesh = (SkinnedMesh) pieceView.viewMesh;
        mesh.updateMatrix();

        ControllableCharacter character = activity.getControllableCharacter();
        final ArrayList<ShapeChild> shapeChildren = new ArrayList<>();

        for (int i = 0; i < mesh.getChildCount(); i++) {
            Object3D child = mesh.getChildAt(i);
            Object tag = child.getTag();

            if (!(tag instanceof Equipment)) {
                continue;
            }

            Equipment equipment = (Equipment) tag;

            // Guns get colliders only on the controlled character's own view; other character
            // pieces built through createBody skip them.
            if (equipment.category == Equipment.Category.GUN && character.pieceView != pieceView) {
                continue;
            }

            // Collider shapes exist only after the equipment's createGeometry has run and found at
            // least one ColliderShape marker, so null means there is nothing to add.
            Shape[] shapes = equipment.getColliderShapes();
            if (shapes == null) {
                continue;
            }

            // Equipment not attached to any bone has no pose to follow and is skipped.
            Bone bone = mesh.getBoneWithAttachedObject(child);
            if (bone == null) {
                continue;
            }

            for (final Shape shape : shapes) {
                // Each shape is placed at the bone's root position and rotation; the tag pairs the
                // equipment mesh with its bone so the update listener below can find the bone
                // again.
                final ShapeChild shapeChild = pieceView.body.addShape(shape, bone.getRootPosition(), bone.getRootQuaternion());
                shapeChild.setTag(new Object[]{child, bone});

                shapeChildren.add(shapeChild);

                if (DebugMode.isEnabled(DebugMode.CHARACTER_WEAPON)) {
                    Geometry geometry = shape.toGeometry();
                    // In weapon debug mode a mesh of the collider copies the shape child's
                    // transform on every matrix update, so the drawn shape follows the collider.
                    Mesh shapeMesh = new Mesh(geometry, DebugDraw.createMaterial(child.id)) {
                        @Override
                        public void updateMatrix() {
                            position.copy(shapeChild.position);
                            quaternion.copy(shapeChild.quaternion);

                            super.updateMatrix();
                        }
                    };
                    shapeMesh.setName("debugObject-" + shapeMesh.id);

                    mesh.addChild(shapeMesh);
                }
            }
        }

        if (!shapeChildren.isEmpty()) {
            // On every visual update the bone's root transform is copied back into each shape
            // child, so the equipment colliders follow the animation.
            pieceView.body.setOnUpdateVisualObjectListener(delta -> {
                for (ShapeChild shapeChild : shapeChildren) {
                    Object[] tagObject = (Object[]) shapeChild.getTag();
                    Bone bone = (Bone) tagObject[1];

                    bone.getRootPosition(shapeChild.position);
                    bone.getRootQuaternion(shapeChild.quaternion);
                }
            });
        }
    }

    /**
     * Cria o corpo físico de um objeto 3D.
     *
     * @param object malha
     */
    protected void createBody(Object3D object) {
        // The object's tag must be a PieceView; pieces with collider type NONE get no body at all.
        PieceView pieceView = (PieceView) object.getTag();

        if (pieceView.colliderShape.type == Piece.ColliderType.NONE) {
            return;
        }

        final boolean isCharacterPiece = pieceView.piece instanceof CharacterPiece;

        Body body = new Body();
        body.setTag(pieceView);

        // Vehicle pieces, non-dynamic pieces and characters copy the object's transform once and
        // are not driven by the simulation; only characters and door-mode pieces are set to
        // kinematic here, the rest keep the body's default type.
        if (pieceView.isVehiclePiece() || !pieceView.isDynamic() || isCharacterPiece) {
            if (isCharacterPiece || pieceView.piece.getInteractionMode() == Interaction.Mode.DOOR) {
                body.setType(Body.Type.KINEMATIC);
            }
            body.position.copy(object.position);
            body.quaternion.copy(object.quaternion);
        } else {
            // Any other piece becomes a dynamic body that may sleep and pushes its simulated
            // transform back to its view mesh through the listener.
            body.setType(Body.Type.DYNAMIC);
            body.setMass(pieceView.colliderShape.mass);
            body.setVisualObject(object);
            body.setAllowSleep(true);
            body.setOnUpdateVisualObjectListener(delta -> pieceView.updateViewMeshTransform());
        }

        for (Shape collisionShape : (pieceView.colliderShape.shapes)) {
            body.addShape(collisionShape);
        }

        pieceView.body = body;

        // Equipment shapes go on after the body is stored on the piece view and before the body
        // joins the world.
        if (isCharacterPiece) {
            createEquipmentShapes(pieceView);
        }
        world.addBody(body);
    }

    /**
     * Cria os corpos das paredes.
     */
    private void createWalls() {
        // One plane shape is shared by the ground and all five walls.
        PlaneShape planeShape = new PlaneShape();

        VisualGrid visualGrid = activity.getVisualGrid();

        // Without terrain the grid is expanded by a box at the 32768 point, which grows the wall
        // size read next.
        if (!activity.hasTerrain()) {
            Vector3 vector = new Vector3(32768f);
            visualGrid.expand(new Box3(vector, vector));
        }

        final float wallSize = visualGrid.getSize();

        wallGeometry = new PlaneGeometry(wallSize * 2.0f, wallSize * 2.0f, 8, 8);

        // The stripe texture repeats across the wall; its scale is wallSize / 256, so a wall size
        // of 4096 repeats it 16 times.
        Texture gradientTexture = DataTexture.createStripeTexture(12, 192, 0xff000000, 0xffffffff, true);
        gradientTexture.setFlipY(false);
        gradientTexture.setWrapMode(WrapMode.REPEAT);
        gradientTexture.setFilter(Filter.NEAREST);
        gradientTexture.scale.set(wallSize / 256.0f);

        final GLRenderer renderer = activity.getRenderer();

        wallMaterial = new CameraFadeMaterial();
        // Fade distance matches the cull distance of frustum index 2, the same index the wall
        // meshes use below.
        wallMaterial.setMaxDistance(renderer.getFrustumAt(2).getCullDistance());
        wallMaterial.setTexture(gradientTexture);
        wallMaterial.setOpacity(0.1f);
        wallMaterial.setFog(true);

        groundBody = new Body();
        groundBody.setMass(0);
        groundBody.addShape(planeShape);
        if (activity.hasTerrain()) {
            // On terrain the ground plane is raised to y = 530; the quarter turn about X lays the
            // plane flat.
            groundBody.position.y = 530.0f;
        }
        groundBody.quaternion.rotateX(-1.5707964f);

        world.addBody(groundBody);

        Scene scene = activity.getScene();
        Vector3[] lookAtVectors = new Vector3[]{Vector3.left, Vector3.right, Vector3.back, Vector3.forward, Vector3.up};

        // Each wall mesh faces the opposite of its direction, toward the centre, and sits at that
        // direction times wallSize; the upward wall is placed at 50000 instead.
        for (int i = 0; i < 5; i++) {
            Mesh wallMesh = new Mesh(wallGeometry, wallMaterial);
            wallMesh.quaternion.lookAt(lookAtVectors[i].clone().negate());
            wallMesh.position.copy(lookAtVectors[i]).multiply(lookAtVectors[i] != Vector3.up ? wallSize : 50000.0f);
            wallMesh.setFrustumCulling(Object3D.FrustumCulling.BOUNDING_BOX);
            wallMesh.setRenderOrder(1);
            wallMesh.setCullDistanceIndex(2);

            wallMeshes[i] = wallMesh;
            scene.addChild(wallMesh);

            // Wall bodies have zero mass and use their wall mesh as visual object.
            Body wallBody = new Body();
            wallBody.setMass(0);
            wallBody.addShape(planeShape);
            wallBody.setVisualObject(wallMeshes[i]);

            wallBodies[i] = wallBody;

            world.addBody(wallBody);
        }
    }

    /**
     * Destrói os objetos do contexto.
     */
    public void destroy() {
        // Frees wall texture and geometry, then erases every queued piece at once regardless of
        // its timer.
        wallMaterial.getTexture().onDestroy();
        wallGeometry.onDestroy();

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        for (PieceView piece : destroyedPieces) {
            eraserTool.erase(piece);
        }

        if (activity.hasTerrain()) {
            TerrainManager terrainManager = activity.getTerrainManager();
            terrainManager.setBody(null);
        }

        // The queue is cleared only after all its pieces are erased.
        destroyedPieces.clear();

        for (Mesh wallMesh : wallMeshes) {
            wallMesh.remove();
        }

        wallMaterial = null;
        wallGeometry = null;
    }

    /**
     * Atualiza a simulação.
     *
     * @param deltaTime tempo corrido desde o último fotograma
     */
    public void update(float deltaTime) {
        // The world is stepped before the queue is checked, so sleep state and elapsed time
        // reflect this frame.
        world.step(deltaTime);

        GLRenderer renderer = activity.getRenderer();
        final float elapsedTime = renderer.clock.getElapsedTime();

        // Walks backwards so remove(i) does not skip the next entry.
        for (int i = destroyedPieces.size() - 1; i >= 0; i--) {
            PieceView piece = destroyedPieces.get(i);
            float timeToDestroy = (float) piece.getAttribute("timeToDestroy");

            // A positive timeToDestroy is an absolute clock time: destroyPiece at elapsed 10 with
            // delay 3 stores 13, and the piece is erased on the first update at or after 13. A
            // value of 0 waits until the body sleeps.
            if ((timeToDestroy > 0.0f && elapsedTime >= timeToDestroy) || (timeToDestroy == 0.0f && piece.body.isSleeping())) {
                EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
                eraserTool.erase(piece);
                destroyedPieces.remove(i);
            }
        }
    }

    /**
     * Obtém o corpo físico do chão.
     *
     * @return corpo físico
     */
    public Body getGroundBody() {
        return groundBody;
    }

    /**
     * Obtém os corpos físicos das paredes.
     *
     * @return corpos físicos
     */
    public Body[] getWallBodies() {
        return wallBodies;
    }

    /**
     * Destrói uma peça. Peças dinâmicas que não são explosivas são removidas depois do atraso; as demais são
     * apagadas imediatamente.
     *
     * @param pieceView visualização da peça
     * @param delay     atraso para destruição. Se zero, aguarda a peça parar completamente para destruição.
     */
    public void destroyPiece(PieceView pieceView, int delay) {
        // A piece already destroyed is ignored, so calling twice does not queue it twice.
        if (pieceView.isDestroyed()) {
            return;
        }

        // Only dynamic, non-explosive pieces are queued; everything else is erased immediately.
        if (pieceView.body.getType() == Body.Type.DYNAMIC && !(pieceView.piece instanceof ExplosivePiece)) {
            GLRenderer renderer = activity.getRenderer();
            final float elapsedTime = renderer.clock.getElapsedTime();

            pieceView.setAttribute("timeToDestroy", delay > 0 ? elapsedTime + delay : 0.0f);

            // A vehicle piece leaves its vehicle, except in vehicle creator mode, and loses its
            // buildingID attribute either way.
            if (pieceView.isVehiclePiece()) {
                String buildingID = pieceView.getAttribute("buildingID").toString();
                ControllableVehicle controllableVehicle = activity.getControllableVehicleById(buildingID);

                if (controllableVehicle != null && !activity.isVehicleCreatorMode()) {
                    controllableVehicle.removePiece(pieceView);
                }
                pieceView.removeAttribute("buildingID");
            }

            // Waking the body keeps a piece queued with delay 0 from being erased on the next
            // update just because it was already asleep.
            pieceView.body.setSleeping(false);

            destroyedPieces.add(pieceView);
        } else {
            EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
            eraserTool.erase(pieceView);
        }
    }

    /**
     * Converte um corpo estático em dinâmico.
     *
     * @param body     corpo físico a ser convertido
     * @param position Posição de aplicação do impulso
     * @param normal   Normal da colisão.
     * @param impulse  Intensidade do impulso
     */
    public void convertStaticBodyToDynamic(Body body, Vector3 position, Vector3 normal, float impulse) {
        // Only static bodies tagged with a PieceView whose piece allows conversion are changed;
        // other bodies are left as they are.
        if (body.getTag() instanceof PieceView && body.getType() == Body.Type.STATIC) {
            PieceView pieceView = (PieceView) body.getTag();

            if (pieceView.piece.isCanConvertToDynamic()) {
                // The body is taken out of the world while its type, mass and visual object
                // change, then added back.
                world.removeBody(body);

                // The force points against the collision normal and is scaled by 0.01: impulse 500
                // with normal (0, 1, 0) gives (0, -5, 0).
                Vector3 force = normal.clone().multiply(-impulse * 0.01f);

                body.setType(Body.Type.DYNAMIC);
                body.setMass(pieceView.colliderShape.mass);
                body.applyImpulse(force, position);
                body.setVisualObject(pieceView.colliderMesh);
                body.setAllowSleep(true);
                body.setOnUpdateVisualObjectListener(delta -> pieceView.updateViewMeshTransform());

                world.addBody(body);
            }
        }
    }

    /**
     * Obtém o limite simétrico da visualização a partir do ponto de origem do mundo.
     *
     * @return Limite simétrico em AABB
     */
    public Box3 getWorldAABB() {
        // The box spans -size to size in x and z and -1e-05 to size in y; a grid size of 1000
        // gives x from -1000.00001 to 1000.00001, the small margin keeping points exactly on the
        // edge inside.
        final float size = activity.getVisualGrid().getSize() + 1e-05f;

        float width = size;
        float height = size;

        return new Box3(-width, -1e-05f, -height, width, height, height);
    }

    /**
     * Obtém a forma de colisão de uma roda.
     *
     * @param radius  raio
     * @param depth   espessura
     * @param precise precisão
     * @return forma de colisão
     */
    public PolyhedronShape getWheelShape(int radius, int depth, int precise) {
        // Shapes are cached by radius, depth and precision, so radius 10, depth 4, precision 12
        // uses the key "WheelShape-10-4-12" and every call with those values gets the same shape
        // instance.
        String shapeName = "WheelShape-" + radius + "-" + depth + "-" + precise;
        if (!cachedShapes.containsKey(shapeName)) {
            CylinderGeometry cylinderGeometry = new CylinderGeometry((float) radius, (float) radius, depth, precise);
            // The cylinder is turned a quarter turn about Z before being turned into a convex
            // shape.
            cylinderGeometry.rotateZ(-1.5707964f);

            cachedShapes.put(shapeName, new PolyhedronShape(cylinderGeometry));
        }

        return (PolyhedronShape) cachedShapes.get(shapeName);
    }
}
