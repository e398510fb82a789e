/*
 * Runs the vehicle creator mode. init switches the scene to the creator's grid, theme, camera
 * limits and buttons, then either asks for a vehicle class or opens a saved file; destroy undoes
 * these changes. Choosing a class restricts the piece palette and promotes replacement group
 * covers, and both are reversed in enableAllPieces. testVehicle creates a StageManager and hands
 * it to AsyncLoader; a non-null stageManager means test mode until onExitVehicleTestMode restores
 * the vehicle pieces and drops it. Back presses and touches go to the mirror tool or piece chooser
 * while either is active.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.contentdialog.StageSelectDialog;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.VehiclePiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehicleCreatorManager {
    /**
     * The list order is the order of the rows in VehicleClassDialog.
     */
    protected final List<VehicleClass> vehicleClasses = Arrays.asList(
            new VehicleClass("LandVehicle"),
            new VehicleClass("AerialVehicle"),
            new VehicleClass("SeaVehicle")
    );
    private final MainActivity activity;
    private VisualGrid newVisualGrid;
    /**
     * The grid the activity had before setNewVisualGrid; it is restored by setOldVisualGrid.
     */
    private VisualGrid oldVisualGrid;
    private VehicleCreatorMenu menu;
    private MirrorVehicle mirrorVehicle;
    private PieceChooser pieceChooser;
    private StageManager stageManager;
    /**
     * Null until a class is picked in the dialog or set by name.
     */
    private VehicleClass currentVehicleClass;
    private String filename;
    private String stageId;
    private Runnable openFileCallback;
    /**
     * When true, init opens the file and starts a test straight away, skipping the theme reset,
     * history save and preloader close.
     */
    private boolean temporaryTest = false;
    /**
     * Pairs of {disabled cover, piece promoted in its place} from disableNotAllowedPieces.
     */
    private final List<Piece[]> promotedGroupCovers = new ArrayList<>();

    /**
     * A value of 1 shows as 100% on the buoyancy slider.
     */
    private float buoyancyFactor = 1;

    public VehicleCreatorManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setOpenFileCallback(Runnable openFileCallback) {
        this.openFileCallback = openFileCallback;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setTemporaryTest(boolean temporaryTest) {
        this.temporaryTest = temporaryTest;
    }

    public boolean isTemporaryTest() {
        return temporaryTest;
    }

    public boolean isTestingVehicle() {
        return stageManager != null;
    }

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public void showStageSelectDialog() {
        // Only offered when there is something to test and neither a test nor a mirror session is
        // running.
        if (activity.hasObjects() && stageManager == null && mirrorVehicle == null) {
            StageSelectDialog dialog = new StageSelectDialog(activity);
            dialog.setOnConfirmListener(stageId -> {
                // The dialog hands over the id as an object, and toString turns it back into the
                // id string.
                setStageId(stageId.toString());
                testVehicle();
                return true;
            });
            dialog.show();
        }
    }

    public void init() {
        activity.loadInterstitialAdManager();

        menu = new VehicleCreatorMenu(activity);

        if (!temporaryTest) {
            SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();
            sceneThemeHelper.setCurrentSceneTheme("color-1");
            sceneThemeHelper.requestUpdate();
        }

        activity.clear();

        final OrbitControls orbitControls = activity.getOrbitControls();
        if (orbitControls != null) {
            // Lifts the polar limits so the camera can orbit underneath the vehicle; destroy
            // restores them.
            orbitControls.setMinPolarAngle(-Float.MAX_VALUE);
            orbitControls.setMaxPolarAngle(Float.MAX_VALUE);
        }

        setNewVisualGrid();
        activity.setDefaultToolSelected();
        activity.setDefaultPieceSelected();
        activity.setEnableRotate(true);

        activity.findViewById(R.id.BTToolCharacterControl).setVisibility(View.GONE);
        activity.findViewById(R.id.BTToolCursor3D).setVisibility(View.GONE);
        activity.findViewById(R.id.BTBuildings).setVisibility(View.GONE);
        activity.findViewById(R.id.VLine).setVisibility(View.GONE);
        activity.findViewById(R.id.BTTestVehicle).setVisibility(View.VISIBLE);
        activity.getCrossfadeView().setEnabled(false);

        // With no filename, the user starts a new vehicle and must first choose its class.
        if (filename == null) {
            final VehicleClassDialog dialog = new VehicleClassDialog(activity);
            dialog.setOnConfirmListener(value -> {
                currentVehicleClass = (VehicleClass) value;
                disableNotAllowedPieces();
                if (currentVehicleClass.isSeaVehicle()) {
                    activity.findViewById(R.id.BTBuoyancy).setVisibility(View.VISIBLE);
                }
                return true;
            });
            dialog.show();
        } else {
            activity.fileManager.openAsync(filename, temporaryTest, file -> {
                if (openFileCallback != null) openFileCallback.run();

                // Save object creation history
                if (!temporaryTest) {
                    activity.historyManager.save(R.string.open);
                }

                // Wait for the render loop before closing the preloader
                activity.getRenderer().runOnEndDrawFrame(() -> activity.runOnUiThread(() -> {
                    if (temporaryTest) {
                        testVehicle();
                    } else {
                        if (currentVehicleClass.isSeaVehicle()) {
                            activity.findViewById(R.id.BTBuoyancy).setVisibility(View.VISIBLE);
                        }
                        activity.preloaderDialog.close();
                    }
                }));

                activity.render();
            });
        }

        activity.render();
    }

    /**
     * The first pass disables pieces that cannot be used in vehicles, and vehicle pieces
     * restricted to a different class; a null allowed class means any class. The second pass finds
     * each disabled group cover and promotes the first enabled piece of the same group, in list
     * order, to cover. It records the pair so enableAllPieces can undo it. A group with no enabled
     * piece is left without a cover.
     */
    private void disableNotAllowedPieces() {
        ArrayList<Piece> pieces = activity.getPieceHelper().getPieces();

        // Disable not allowed pieces
        for (Piece piece : pieces) {
            if (!piece.isCanBeUsedInVehicle()) {
                piece.setEnabled(false);
            } else if (piece instanceof VehiclePiece) {
                VehiclePiece vehiclePiece = (VehiclePiece) piece;
                String allowedVehicleClass = vehiclePiece.getAllowedVehicleClass();
                if (allowedVehicleClass != null) {
                    if (!allowedVehicleClass.equals(currentVehicleClass.className)) {
                        piece.setEnabled(false);
                    }
                }
            }
        }

        // Enable pieces group covers
        ArrayList<Short> proccessedGroups = new ArrayList<>();
        for (Piece piece : pieces) {
            if (!piece.isEnabled() && piece.isGroupCover() && !proccessedGroups.contains(piece.getGroup())) {
                for (Piece otherPiece : pieces) {
                    if (otherPiece.isEnabled() && otherPiece.getGroup() == piece.getGroup()) {
                        otherPiece.setGroupCover(true);
                        promotedGroupCovers.add(new Piece[]{piece, otherPiece});
                        // A group is marked only once a replacement is found, so the group is
                        // promoted just once.
                        proccessedGroups.add(piece.getGroup());
                        break;
                    }
                }
            }
        }

        // Flags the piece menu to rebuild with the new enabled states and covers.
        activity.getPieceMenu().setNeedsUpdate(true);
    }

    /**
     * Re-enables every piece and undoes the recorded cover promotions. It then empties the record
     * so the next class choice starts with none.
     */
    private void enableAllPieces() {
        for (Piece piece : activity.getPieceHelper().getPieces()) {
            piece.setEnabled(true);
        }
        // Newest first, so a promoted piece that was itself replaced later is undone last. A
        // cover picked in the piece menu meanwhile (PieceMenu.resetPiecesGroupCover clears the
        // others) is the user's choice and stays.
        for (int i = promotedGroupCovers.size() - 1; i >= 0; i--) {
            Piece[] covers = promotedGroupCovers.get(i);
            if (covers[0].isGroupCover()) {
                covers[1].setGroupCover(false);
            }
        }
        promotedGroupCovers.clear();
        activity.getPieceMenu().setNeedsUpdate(true);
    }

    public VehicleCreatorMenu getMenu() {
        return menu;
    }

    /**
     * An unknown class name leaves the current class and the piece palette unchanged.
     */
    public void setCurrentVehicleClass(String className) {
        for (VehicleClass vehicleClass : vehicleClasses) {
            if (vehicleClass.className.equals(className)) {
                currentVehicleClass = vehicleClass;
                disableNotAllowedPieces();
                break;
            }
        }
    }

    public VehicleClass getCurrentVehicleClass() {
        return currentVehicleClass;
    }

    public void testVehicle() {
        // Assigned before the ad callback, so isTestingVehicle is already true while the ad is
        // showing.
        stageManager = new StageManager(activity);
        activity.setDefaultToolSelected();
        activity.getInterstitialAdManager().show("vehicle_creator", 4, onAdClosed -> {
            menu.dismiss();
            AsyncLoader.load(stageManager);
        });
    }

    public void onExitVehicleTestMode() {
        SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();
        sceneThemeHelper.setCurrentSceneTheme("color-1");
        sceneThemeHelper.requestUpdate();

        // The world size is reset only when the stage set one; stageInfo stays null if the
        // pre-load never ran.
        if (stageManager.stageInfo != null && stageManager.stageInfo.size > 0) {
            activity.setWorldSize(0);
        }

        setNewVisualGrid();
        // The current file is captured before clear and set back afterwards, so the creator stays
        // tied to the same file.
        File file = activity.fileManager.getCurrentFile();
        activity.clear();
        activity.fileManager.setCurrentFile(file);

        // Restoring after clear leaves only the vehicle pieces in the scene. Clearing stageManager
        // then ends test mode.
        stageManager.restoreAllPiecesToScene();
        stageManager = null;
    }

    /**
     * Reverses init: restores the previous grid, the 0 to π/2 polar limits, every piece and its
     * cover, and the normal buttons. The button changes are posted with runOnUiThread.
     */
    public void destroy() {
        setOldVisualGrid();
        activity.clear();
        activity.setDefaultToolSelected();
        activity.setDefaultPieceSelected();
        activity.setEnableRotate(true);
        OrbitControls orbitControls = activity.getOrbitControls();
        orbitControls.setMinPolarAngle(0);
        orbitControls.setMaxPolarAngle((float) (Math.PI / 2));
        enableAllPieces();
        activity.runOnUiThread(() -> {
            activity.findViewById(R.id.BTToolCharacterControl).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.BTToolCursor3D).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.BTBuildings).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.VLine).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.BTTestVehicle).setVisibility(View.GONE);
            activity.findViewById(R.id.BTBuoyancy).setVisibility(View.GONE);
            activity.getCrossfadeView().setEnabled(true);
        });
    }

    public void initMirrorVehicle() {
        if (!activity.hasObjects()) return;
        // Clearing the field on cancel tells showStageSelectDialog and onBackPressed that mirror
        // mode has ended.
        mirrorVehicle = new MirrorVehicle(activity) {
            @Override
            public void cancel() {
                super.cancel();
                mirrorVehicle = null;
            }
        };
    }

    public void setPieceChooser(PieceChooser pieceChooser) {
        this.pieceChooser = pieceChooser;
    }

    /**
     * The mirror tool takes priority over the piece chooser. Returns true when one of them
     * consumed the press.
     */
    public boolean onBackPressed() {
        if (mirrorVehicle != null) {
            mirrorVehicle.cancel();
            return true;
        } else if (pieceChooser != null) {
            pieceChooser.exit();
            return true;
        }
        return false;
    }

    public void onTouchEvent(MotionEvent event) {
        if (pieceChooser != null) {
            pieceChooser.onTouchEvent(event);
        }
    }

    public float getBuoyancyFactor() {
        return buoyancyFactor;
    }

    public void setBuoyancyFactor(float buoyancyFactor) {
        this.buoyancyFactor = buoyancyFactor;
    }

    public void showBuoyancyPopupWindow(View anchor) {
        View view = LayoutInflater.from(activity).inflate(R.layout.seekbar_popup_window, null);
        TextView TVTitle = view.findViewById(R.id.TextView);
        TVTitle.setText(R.string.buoyancy);
        SeekBar SBValue = view.findViewById(R.id.SeekBar);
        // The slider shows the factor as a percentage from 5 to 500 in steps of 5. The listener
        // divides by 100 to store the factor.
        SBValue.setMinValue(5);
        SBValue.setMaxValue(500);
        SBValue.setStep(5);
        SBValue.setSuffix("%");
        SBValue.setOnValueChangeListener((seekBar, value) -> buoyancyFactor = value / 100);
        SBValue.setValue(buoyancyFactor * 100);
        AppUtils.showPopupWindow(anchor, view);
    }

    public StageManager getStageManager() {
        return stageManager;
    }

    protected void setNewVisualGrid() {
        // Does nothing if the creator grid is already active. Otherwise it remembers the current
        // grid as the old one and creates the creator grid once, reusing it afterwards.
        if (activity.getVisualGrid() == newVisualGrid) return;
        oldVisualGrid = activity.getVisualGrid();
        oldVisualGrid.removeFromScene();
        if (newVisualGrid == null) {
            newVisualGrid = new VehicleCreatorVisualGrid(activity);
        }
        activity.setVisualGrid(newVisualGrid);
        newVisualGrid.addToScene();
    }

    protected void setOldVisualGrid() {
        // Does nothing if the old grid is already active. It expects setNewVisualGrid to have run
        // earlier, since it removes newVisualGrid from the scene.
        if (activity.getVisualGrid() == oldVisualGrid) return;
        newVisualGrid.removeFromScene();
        activity.setVisualGrid(oldVisualGrid);
        oldVisualGrid.addToScene();
    }
}
