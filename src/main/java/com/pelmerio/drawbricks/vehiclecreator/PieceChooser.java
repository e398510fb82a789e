package com.pelmerio.drawbricks.vehiclecreator;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.Tool;

import java.util.ArrayList;

/**
 * Lets the user pick one piece of the vehicle being built, e.g. the engine that drives a wheel.
 * Every piece with the chosen piece id gets a target sprite over it (the one picked before gets
 * the other target); tapping a sprite or its piece gives the piece's uid to the listener. The
 * active tool is set aside meanwhile, so the tap does nothing else; back (exit) gives up.
 */
public class PieceChooser {
    private final MainActivity activity;
    private final ArrayList<Object3D> targets = new ArrayList<>();
    private final ArrayList<Object3D> candidateMeshes = new ArrayList<>();
    private final TouchEvent<Object> touchEvent = new TouchEvent<>();
    private int pieceId = -1;
    private int textResId = 0;
    private String selectedPieceUID = "-1";
    private OnPieceChosenListener listener;
    private Tool previousTool;
    private boolean active = false;

    public interface OnPieceChosenListener {
        /**
         * Returns whether the chooser may close.
         */
        boolean onPieceChosen(String pieceUID);
    }

    public PieceChooser(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Only pieces with this id can be chosen.
     */
    public void setPieceId(int pieceId) {
        this.pieceId = pieceId;
    }

    /**
     * The hint shown while choosing.
     */
    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    /**
     * The uid of the piece chosen before, marked apart from the others; "-1" for none.
     */
    public void setSelectedPieceUID(String selectedPieceUID) {
        this.selectedPieceUID = selectedPieceUID;
    }

    public void init(OnPieceChosenListener listener) {
        this.listener = listener;
        active = true;
        previousTool = activity.getActiveTool();
        activity.setActiveTool(null);

        SpriteMaterial material = new SpriteMaterial(new Texture(activity, R.drawable.target_button_2));
        material.setDepthTest(false);
        SpriteMaterial selectedMaterial = new SpriteMaterial(new Texture(activity, R.drawable.target_button_1));
        selectedMaterial.setDepthTest(false);

        for (PieceView pieceView : getCandidates()) {
            boolean selected = pieceView.hasAttribute("uid") && pieceView.getAttribute("uid").toString().equals(selectedPieceUID);
            Sprite target = new Sprite(selected ? selectedMaterial : material);
            target.setTag(pieceView);
            target.setWidth(32);
            target.setHeight(32);
            // Above the piece, half its rotated size plus 24.
            Vector3 up = new Vector3(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
            up.set(up.x * pieceView.width, up.y * pieceView.height, up.z * pieceView.depth);
            target.position.copy(pieceView.colliderMesh.position).y += up.length() * 0.5f + 24;
            activity.getScene().addChild(target);
            targets.add(target);
            candidateMeshes.add(pieceView.colliderMesh);
        }

        if (textResId != 0) {
            AppUtils.showToast(activity, textResId);
        }
        activity.render();
    }

    /**
     * The pieces of the scene that can be chosen.
     */
    public ArrayList<PieceView> getCandidates() {
        ArrayList<PieceView> candidates = new ArrayList<>();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.piece.getId() == pieceId) {
                candidates.add(pieceView);
            }
        }
        return candidates;
    }

    /**
     * Chooses the piece: it gets a uid if it has none yet. The chooser closes unless the listener
     * says otherwise.
     */
    public void choose(PieceView pieceView) {
        if (!active) return;
        if (!pieceView.hasAttribute("uid")) {
            pieceView.setAttribute("uid", StringUtils.randomShortUUID());
        }
        String uid = pieceView.getAttribute("uid").toString();
        if (listener == null || listener.onPieceChosen(uid)) {
            exit();
        }
    }

    public void onTouchEvent(MotionEvent event) {
        if (!active) return;
        touchEvent.update(event);
        // A tap picks; a drag only turns the camera.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || !touchEvent.isTap()) return;

        activity.raycaster.setFromMotionEventAndCamera(event, activity.getCamera());
        RaycastHit<Object3D> hit = activity.raycaster.intersectObjects(targets);
        if (!hit.hasHit) {
            hit = activity.raycaster.intersectObjects(candidateMeshes);
        }
        if (hit.hasHit && hit.object.getTag() instanceof PieceView) {
            choose((PieceView) hit.object.getTag());
        }
    }

    public void exit() {
        if (!active) return;
        active = false;
        for (Object3D target : targets) {
            target.remove();
        }
        targets.clear();
        candidateMeshes.clear();
        activity.setActiveTool(previousTool);
        VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
        if (vehicleCreatorManager != null) {
            vehicleCreatorManager.setPieceChooser(null);
        }
        activity.render();
    }

    public boolean isActive() {
        return active;
    }
}
