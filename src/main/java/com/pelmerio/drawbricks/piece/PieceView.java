/*
 * PieceView is one placed instance of a shared Piece. It owns a collider mesh parented to the
 * helper's scene. It draws either through its own view mesh or through a sub-mesh slot of an
 * instanced mesh. update derives this instance's dimensions from config and scale, builds the view
 * mesh when not instanced, and takes a collider shape from the helper, whose geometry goes onto
 * the collider mesh. The collider mesh's position and quaternion are the instance transform that
 * view meshes, bounding boxes, connection tests and sorting all read. A lazily created attribute
 * map carries scale, config, origin transform, decals and other per-instance data.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.app.DecalUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PieceView implements Comparable<PieceView> {

	public Piece piece;
	/**
	 * A null body counts as destroyed in isDestroyed.
	 */
	public Body body;

	/**
	 * Used by createViewMesh to build a material when none is given; clone passes the same array
	 * reference.
	 */
	public int[] colors;

	// Dimensions of this piece instance, after config and scale are applied.
	public short width;
	public short height;
	public short depth;
	/**
	 * When true, update builds no view mesh, so transform and visibility go to instancedMesh at
	 * subMeshId instead.
	 */
	public boolean useInstancedMesh;
	public Object3D viewMesh;
	/**
	 * -1 means no slot; it is only read when viewMesh is null and instancedMesh is set.
	 */
	public int subMeshId = -1;

	public InstancedMesh instancedMesh;

	/**
	 * Tagged with this view so scene objects map back to it; its transform is the one every other
	 * transform here is copied from.
	 */
	public final Mesh colliderMesh;
	public ColliderShape colliderShape;

	/**
	 * Stays null until the first setAttribute; every reader checks for null first.
	 */
	private ArrayAssoc<Object> attributes;

	/**
	 * Scratch values shared by all instances; each world-space use runs inside synchronized(lock),
	 * so two threads cannot overwrite them between read and use.
	 */
	private static final Vector3 worldPosition = new Vector3();
	private static final Quaternion worldQuaternion = new Quaternion();
	private static final Object lock = new Object();

	/**
	 * The collider mesh must exist before update, which writes the offsets into it and passes this
	 * view to getColliderShape.
	 */
	public PieceView(Piece piece, int[] colors, Vector3 positionOffset, Quaternion quaternionOffset, Vector3 scale, ContentValues config) {
		this.colors = colors;
		colliderMesh = new Mesh();
		colliderMesh.setTag(this);
		colliderMesh.setParent(piece.helper.getScene());
		update(piece, positionOffset, quaternionOffset, scale, config);
	}

	public PieceView(Piece piece, int[] colors, Vector3 positionOffset, Quaternion quaternionOffset, ContentValues config) {
		this(piece, colors, positionOffset, quaternionOffset, null, config);
	}

	public PieceView(Piece piece, int[] colors, Vector3 scale, ContentValues config) {
		this(piece, colors, null, null, scale, config);
	}

	/**
	 * Can rebind the view to another piece. A null scale or config leaves any previously stored
	 * attribute in place, and createViewMesh later reads config from the attributes.
	 */
	public void update(Piece piece, Vector3 positionOffset, Quaternion quaternionOffset, Vector3 scale, ContentValues config) {
		this.piece = piece;

		if (scale != null) {
			setAttribute("scale", scale);
		}

		final boolean isConfigurable = piece instanceof BaseConfigurablePiece;
		if (isConfigurable && config != null) {
			setAttribute("config", config);
		}

		// Configurable pieces are loaded with the config temporarily and restored afterwards, so the
		// shared piece instance keeps its own internal values.
		if (piece instanceof ConfigurablePiece cpiece) {
			cpiece.saveState().load(config);
			width = cpiece.getWidth();
			height = cpiece.getHeight();
			depth = cpiece.getDepth();
			useInstancedMesh = cpiece.isUseInstancedMesh();
			cpiece.restoreState();
		} else {
			if (isConfigurable && config != null) {
				final BaseConfigurablePiece bpiece = (BaseConfigurablePiece) piece;
				width = bpiece.getWidth(config);
				height = bpiece.getHeight(config);
				depth = bpiece.getDepth(config);
				// Zero from the config means unset and falls back to the piece's own size, e.g.
				// config width 4 and height 0 gives width 4 and the piece's height.
				if (width == 0) {
					width = piece.getWidth();
				}
				if (height == 0) {
					height = piece.getHeight();
				}
				if (depth == 0) {
					depth = piece.getDepth();
				}
			} else {
				width = piece.getWidth();
				height = piece.getHeight();
				depth = piece.getDepth();
			}
			// Compound assignment narrows the float product back to short by truncation, e.g.
			// width 3 with scale 1.5 gives 4.5, stored as 4.
			if (scale != null) {
				width *= scale.x;
				height *= scale.y;
				depth *= scale.z;
			}
			// Instancing is kept for a scaled piece only when it is a ModelPiece, whose scale is
			// applied to the view mesh rather than to its size.
			useInstancedMesh = piece.isUseInstancedMesh() && (piece instanceof ModelPiece || scale == null);
		}

		// Offsets are applied only when given, so the constructor without them keeps the collider
		// mesh's current transform.
		if (positionOffset != null) {
			colliderMesh.position.copy(positionOffset);
		}
		if (quaternionOffset != null) {
			colliderMesh.quaternion.copy(quaternionOffset);
		}

		short[] originDimension = null;
		if (!useInstancedMesh) {
			if (!(piece instanceof ModelPiece) && !(piece instanceof TransformablePiece) && !(piece instanceof FloorPiece)
					&& scale != null) {
				// Temporarily resize the piece so the mesh and collider are built at the scaled size.
				originDimension = new short[]{piece.width, piece.height, piece.depth};
				piece.setDimension(width, height, depth);
			}
			// A null material makes createViewMesh build one from colors.
			createViewMesh(null);

			if (piece instanceof ModelPiece && scale != null) {
				viewMesh.scale.copy(scale);
			}
		}

		// The collider shape is built while the piece still has the scaled dimensions, so it
		// matches the scaled size.
		colliderShape = piece.helper.getColliderShape(this);
		colliderMesh.setGeometry(colliderShape.geometry);

		// The restore must come after getColliderShape; restoring earlier would give a collider at
		// the unscaled size.
		if (originDimension != null) {
			piece.setDimension(originDimension[0], originDimension[1], originDimension[2]);
		}
	}

	/**
	 * Reuses an existing view mesh by swapping its geometry and material, and leaves a Sprite
	 * unchanged. Otherwise it creates a new mesh tagged with this view. The helper's instancing
	 * flag is saved first and put back at the end.
	 */
	public void createViewMesh(Material material) {
		final boolean useInstancedMesh = piece.helper.isUseInstancedMesh();

		// The geometry must be created from the configured values, so instancing is temporarily
		// disabled and then restored.
		piece.helper.setUseInstancedMesh(false);
		// Loads the stored config, or null if none, into the shared piece so the geometry and
		// material reflect this instance.
		if (piece instanceof BaseConfigurablePiece) {
			// The shared piece instance must not be changed permanently when creating a new mesh.
			if (piece instanceof ConfigurablePiece cpiece) {
				cpiece.saveState();
			}
			((BaseConfigurablePiece) piece).load((ContentValues) getAttribute("config"));
		}

		if (material == null) {
			material = piece.createMaterial(colors);
		}

		if (viewMesh != null) {
			if (!(viewMesh instanceof Sprite)) {
				viewMesh.setGeometry(piece.getGeometry());
				((Mesh) viewMesh).setMaterial(material);
			}
		} else {
			viewMesh = piece.createMesh(material);
			viewMesh.setTag(this);
		}

		// Pairs with the saveState above, so the shared piece gets back its own values.
		if (piece instanceof ConfigurablePiece cpiece) {
			cpiece.restoreState();
		}

		piece.helper.setUseInstancedMesh(useInstancedMesh);
		// Syncs the view mesh to the collider transform, so a newly created mesh appears where the
		// collider is.
		updateViewMeshTransform();
	}

	public boolean hasAttribute(String name) {
		return attributes != null && attributes.containsKey(name);
	}

	public void removeAttribute(String name) {
		if (hasAttribute(name)) {
			attributes.remove(name);
		}
	}

	public Object getAttribute(String name) {
		return attributes != null ? attributes.get(name) : null;
	}

	/**
	 * Stores the default only when the key is absent, so later calls return that same object. A
	 * key stored with null still returns null.
	 */
	public Object getAttribute(String name, Object value) {
		if (!hasAttribute(name)) {
			setAttribute(name, value);
		}
		return getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new ArrayAssoc<>();
		}
		attributes.put(name, value);
	}

	public void setVisible(boolean visible) {
		setVisible(visible, false);
	}

	/**
	 * Hidden views get layer 27 on the collider mesh even when ignoreColliderMesh leaves it
	 * visible, and lose it when shown again.
	 */
	public void setVisible(boolean visible, boolean ignoreColliderMesh) {
		if (!ignoreColliderMesh) {
			colliderMesh.setVisible(visible);
		}

		if (!visible) {
			colliderMesh.layers.set(27);
		} else {
			colliderMesh.layers.unset(27);
		}

		// The instanced slot is used only when the view has no mesh of its own.
		if (viewMesh == null && instancedMesh != null) {
			instancedMesh.updateSubMesh(subMeshId, visible);
		} else if (viewMesh != null) {
			viewMesh.setVisible(visible);
		}
	}

	/**
	 * Local mode copies the collider's own position and rotation. World mode resolves them through
	 * its parents. Decal transforms are updated only on the instanced path.
	 */
	public void updateViewMeshTransform(boolean worldSpace) {
		if (viewMesh == null && instancedMesh != null) {
			if (worldSpace) {
				synchronized (lock) {
					colliderMesh.getWorldPosition(worldPosition);
					colliderMesh.getWorldQuaternion(worldQuaternion);
					instancedMesh.updateSubMesh(subMeshId, worldPosition, worldQuaternion, null);
				}
			} else {
				instancedMesh.updateSubMesh(subMeshId, colliderMesh.position, colliderMesh.quaternion, null);
			}

			DecalUtils.updateTransform(this, worldSpace);

		} else if (viewMesh != null) {
			if (worldSpace) {
				colliderMesh.getWorldPosition(viewMesh.position);
				colliderMesh.getWorldQuaternion(viewMesh.quaternion);
			} else {
				viewMesh.position.copy(colliderMesh.position);
				viewMesh.quaternion.copy(colliderMesh.quaternion);
			}
		}
	}

	public void updateViewMeshTransform() {
		updateViewMeshTransform(false);
	}

	public boolean isVehiclePiece() {
		// The attribute is read through toString, so any stored type works as long as its text has
		// one of the two prefixes.
		final String buildingId = hasAttribute("buildingID") ? getAttribute("buildingID").toString() : null;
		return buildingId != null && (buildingId.startsWith("vehicle-") || buildingId.startsWith("user-vehicle-"));
	}

	/**
	 * The first save wins unless force is set. The return value reports whether anything was
	 * stored. Clones keep later moves from changing the saved values.
	 */
	public boolean saveOriginTransform(boolean force) {
		if (!force && (hasAttribute("originPos") || hasAttribute("originRot"))) {
			return false;
		}

		setAttribute("originPos", colliderMesh.position.clone());
		setAttribute("originRot", colliderMesh.quaternion.clone());
		return true;
	}

	public boolean saveOriginTransform() {
		return saveOriginTransform(false);
	}

	/**
	 * Expects an earlier saveOriginTransform to have stored both attributes.
	 */
	public void restoreOriginTransform() {
		colliderMesh.position.copy((Vector3) getAttribute("originPos"));
		colliderMesh.quaternion.copy((Quaternion) getAttribute("originRot"));
		updateViewMeshTransform();
	}

	public Object3D getAnimationObject() {
		return getAnimationObjectAt(0);
	}

	/**
	 * Skinned meshes resolve the index to a bone; any other view mesh is returned whatever the
	 * index.
	 */
	public Object3D getAnimationObjectAt(int index) {
		return viewMesh instanceof SkinnedMesh ? ((SkinnedMesh) viewMesh).getBoneAt(index) : viewMesh;
	}

	public void resetAnimationObjectTransform() {
		// Only markers with groups own a bone. Each such bone is reset to zero position, identity
		// rotation and unit scale.
		if (viewMesh instanceof SkinnedMesh && piece instanceof ModelPiece && !(piece instanceof ContinuousTrackPiece)) {
			final SkinnedMesh skeleton = (SkinnedMesh) viewMesh;
			final ArrayList<Marker> markers = piece.getMarkers();
			for (Marker marker : markers) {
				if (marker.groups != null) {
					final Bone bone = skeleton.getBoneAt(marker.boneIndex);
					bone.position.setZero();
					bone.quaternion.identity();
					bone.scale.set(1);
					// Markers without vertex data place the bone at the marker's center.
					if (marker.vertices == null) {
						marker.getCenter(bone.position);
					}
				}
			}
		}
	}

	/**
	 * Writes one entry per grouped marker with its bone index, position, rotation and scale. The
	 * key is added only if at least one entry exists.
	 */
	public void saveAnimationObjectTransform(JSONObject data) throws JSONException {
		if (viewMesh instanceof SkinnedMesh && piece instanceof ConnectorPiece) {
			JSONArray jMarkers = null;

			final ArrayList<Marker> markers = piece.getMarkers();
			for (Marker marker : markers) {
				if (marker.groups != null) {
					if (jMarkers == null) {
						jMarkers = new JSONArray();
					}
					final Bone bone = ((SkinnedMesh) viewMesh).getBoneAt(marker.boneIndex);
					final JSONObject jMarker = new JSONObject();
					jMarker.put("index", marker.boneIndex);
					jMarker.put("pos", bone.position.toJSONArray());
					jMarker.put("rot", bone.quaternion.toJSONArray());
					jMarker.put("scl", bone.scale.toJSONArray());
					jMarkers.put(jMarker);
				}
			}

			if (jMarkers != null) {
				data.put("animation_obj", jMarkers);
			}
		}
	}

	/**
	 * Reads back the entries written by saveAnimationObjectTransform, addressing bones by their
	 * stored index.
	 */
	public void restoreAnimationObjectTransform(JSONObject data) throws JSONException {
		if (piece instanceof ConnectorPiece && data.has("animation_obj")) {
			final JSONArray jMarkers = data.getJSONArray("animation_obj");
			for (int i = 0; i < jMarkers.length(); i++) {
				JSONObject jMarker = jMarkers.getJSONObject(i);
				Bone bone = ((SkinnedMesh) viewMesh).getBoneAt(jMarker.getInt("index"));
				bone.position.fromJSONArray(jMarker.getJSONArray("pos"));
				bone.quaternion.fromJSONArray(jMarker.getJSONArray("rot"));
				bone.scale.fromJSONArray(jMarker.getJSONArray("scl"));
			}
		}
	}

	/**
	 * Half the box diagonal, truncated, e.g. 2×3×6 gives sqrt(49) = 7, halved to 3.5, stored as 3.
	 */
	public short getRadius() {
		return (short) (Math.sqrt(width * width + height * height + depth * depth) * 0.5);
	}

	public boolean acceptsTransparency() {
		return !useInstancedMesh
				&& !(piece instanceof CharacterPiece || piece instanceof VehiclePiece || piece instanceof GlassBoxPiece);
	}

	public Box3 computeBoundingBox() {
		return computeBoundingBox(new Box3(), false);
	}

	public Box3 computeBoundingBox(Box3 target) {
		return computeBoundingBox(target, false);
	}

	public Box3 computeBoundingBox(boolean worldSpace) {
		return computeBoundingBox(new Box3(), worldSpace);
	}

	/**
	 * Sphere and capsule colliders use their first shape's own AABB. Every other type builds a box
	 * from the instance dimensions and moves it by the collider transform.
	 */
	public Box3 computeBoundingBox(Box3 target, boolean worldSpace) {
		if (colliderShape.type == Piece.ColliderType.SPHERE || colliderShape.type == Piece.ColliderType.CAPSULE) {
			if (worldSpace) {
				synchronized (lock) {
					colliderShape.shapes[0].computeWorldAABB(colliderMesh.getWorldPosition(worldPosition),
							colliderMesh.getWorldQuaternion(worldQuaternion), target);
				}
			} else {
				colliderShape.shapes[0].computeWorldAABB(colliderMesh.position, colliderMesh.quaternion, target);
			}
		} else {
			target.setFromSize(width, height, depth);

			if (worldSpace) {
				synchronized (lock) {
					target.transform(colliderMesh.getWorldPosition(worldPosition),
							colliderMesh.getWorldQuaternion(worldQuaternion));
				}
			} else {
				target.transform(colliderMesh.position, colliderMesh.quaternion);
			}
		}
		return target;
	}

	@SuppressWarnings("unchecked")
	public PieceView clone() {
		final Vector3 scale = hasAttribute("scale") ? ((Vector3) getAttribute("scale")).clone() : null;
		final ContentValues config = hasAttribute("config") ? ((ContentValues) getAttribute("config")).clone() : null;
		final PieceView clone = new PieceView(piece, colors, colliderMesh.position.clone(), colliderMesh.quaternion.clone(), scale, config);

		if (hasAttribute("decals")) {
			ArrayList<Object3D> clonedDecals = new ArrayList<>();

			ArrayList<Object3D> decals = (ArrayList<Object3D>) getAttribute("decals");
			for (Object3D decal : decals) {
				final Object3D clonedDecal = decal.clone();
				clonedDecal.setGeometry(decal.getGeometry().clone());
				clonedDecals.add(clonedDecal);
			}
			clone.setAttribute("decals", clonedDecals);
			DecalUtils.addTo(clone);
		}

		clone.piece.onCreate(clone);
		return clone;
	}

	public boolean isConnectedWith(PieceView pieceView) {
		return isConnectedWith(pieceView, true);
	}

	/**
	 * Bounding spheres filter first, e.g. radii 3 and 2 give a limit of 5 + 0.275 = 5.275,
	 * compared squared against the distance. Connector shapes are preferred when requested, with a
	 * per-side fallback to collider shapes. Any colliding pair returns true. Positions are local,
	 * not world.
	 */
	public boolean isConnectedWith(PieceView pieceView, boolean withConnectorShapes) {
		if (pieceView == this) {
			return true;
		}

		// Collision margin used both for the distance pre-check and the shape tests.
		final float margin = Math.abs(-0.55f);
		final float radius = getRadius() + pieceView.getRadius() + margin * 0.5f;
		if (colliderMesh.position.distanceToSq(pieceView.colliderMesh.position) > radius * radius) {
			return false;
		}

		// The detector is shared, so margins are set again on every call.
		final GjkEpa gjkEpa = piece.helper.getActivity().simpleCollisionDetector.gjkEpa;
		gjkEpa.setMargins(margin);

		Shape[] shapes1 = null;
		Shape[] shapes2 = null;
		if (withConnectorShapes) {
			shapes1 = piece instanceof ConnectorPiece ? ((ConnectorPiece) piece).getConnectorShapes() : null;
			shapes2 = pieceView.piece instanceof ConnectorPiece ? ((ConnectorPiece) pieceView.piece).getConnectorShapes() : null;
		}
		shapes1 = shapes1 != null ? shapes1 : colliderShape.shapes;
		shapes2 = shapes2 != null ? shapes2 : pieceView.colliderShape.shapes;

		if (shapes1 != null && shapes2 != null) {
			for (Shape shape1 : shapes1) {
				for (Shape shape2 : shapes2) {
					if (gjkEpa.testCollision(shape1, shape2, colliderMesh.position, pieceView.colliderMesh.position,
							colliderMesh.quaternion, pieceView.colliderMesh.quaternion)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Cockpit and motorcycle pieces sort after all others. Ties are broken by absolute y, then x,
	 * then z, then mass, e.g. a plain piece at y -1 comes before one at y 2.
	 */
	@Override
	public int compareTo(PieceView obj) {
		int r = Integer.compare(piece instanceof BaseCockpitPiece || piece instanceof MotorcyclePiece ? 1 : 0,
				obj.piece instanceof BaseCockpitPiece || obj.piece instanceof MotorcyclePiece ? 1 : 0);
		if (r == 0) {
			r = Float.compare(Math.abs(colliderMesh.position.y), Math.abs(obj.colliderMesh.position.y));
		}
		if (r == 0) {
			r = Float.compare(Math.abs(colliderMesh.position.x), Math.abs(obj.colliderMesh.position.x));
		}
		if (r == 0) {
			r = Float.compare(Math.abs(colliderMesh.position.z), Math.abs(obj.colliderMesh.position.z));
		}
		if (r == 0) {
			r = Float.compare(colliderShape.mass, obj.colliderShape.mass);
		}
		return r;
	}

	/**
	 * A view scheduled with timeToDestroy counts as destroyed even while it still has a body.
	 */
	public boolean isDestroyed() {
		return body == null || hasAttribute("timeToDestroy");
	}

	/**
	 * The config's dynamic flag is honoured only for ConfigurablePiece instances that have a
	 * stored config.
	 */
	public boolean isDynamic() {
		return piece.isDynamic() || (piece instanceof ConfigurablePiece && hasAttribute("config")
				&& ((ContentValues) getAttribute("config")).getBoolean("dynamic"));
	}

}
