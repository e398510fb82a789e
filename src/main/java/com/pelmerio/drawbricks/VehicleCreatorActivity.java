package com.pelmerio.drawbricks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.app.InterstitialAdManager;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.contentdialog.VehicleClassDialog;
import com.pelmerio.drawbricks.contentdialog.VehicleCreatorMenu;
import com.pelmerio.drawbricks.floor.VehicleCreatorFloor;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleUtils;
import com.pelmerio.drawbricks.widget.StatBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen for building a vehicle. A class chosen in a dialog, or set by name, decides which pieces
 * stay enabled. When launched with open_file, it loads a saved build once the surface first
 * exists, with a preloader shown in between. It also shows a stats dialog for the placed pieces
 * and starts MainActivity to test the build. currentVehicleClass is the shared state that the
 * piece filter and the stats dialog both read.
 */
public class VehicleCreatorActivity extends BaseActivity {

    private InterstitialAdManager interstitialAdManager;

    /**
     * Fixed list of the three selectable classes. setCurrentVehicleClass matches against their
     * className strings.
     */
    public final List<VehicleClass> vehicleClasses = Arrays.asList(new VehicleClass("LandVehicle"), new VehicleClass("Helicopter"), new VehicleClass("Aeroplane"));

    /**
     * Null until the class dialog is confirmed or setCurrentVehicleClass finds a match. The stats
     * dialog and disableNotAllowedPieces dereference it, so it must be set before they run.
     */
    private VehicleClass currentVehicleClass;

    private VehicleCreatorMenu vehicleCreatorMenu;

    private boolean openFile = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_creator);
        // Read before init so that onSurfaceChanged, which runs later, knows whether to open the
        // named file.
        openFile = getIntent().getBooleanExtra("open_file", false);
        if (openFile) {
            // Closed in onSurfaceChanged after the file opens, or in onDestroy if that never
            // happens.
            PreloaderDialog.show(this);
        }
        interstitialAdManager = new InterstitialAdManager(this, "vehicle_creator", 3);
        init();
        // Only a new vehicle asks for a class. Confirming stores it and filters the pieces.
        if (!openFile) {
            VehicleClassDialog vehicleClassDialog = new VehicleClassDialog(this);
            vehicleClassDialog.setOnConfirmListener(new ContentDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(Object value) {
                    currentVehicleClass = (VehicleClass) value;
                    disableNotAllowedPieces();
                    return true;
                }
            });
            vehicleClassDialog.show();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the guard keeps one menu instance.
        if (vehicleCreatorMenu == null)
            vehicleCreatorMenu = new VehicleCreatorMenu(this);

        interstitialAdManager.load();
    }


    @Override
    protected void onDestroy() {
        PreloaderDialog.close();
        super.onDestroy();
    }


    public void testVehicle() {
        // The current build is serialised and passed as a string extra, together with the
        // test-mode flag, to MainActivity.
        JSONObject vehicleData = fileManager.generateJSONObject(false);
        Intent intent = new Intent(VehicleCreatorActivity.this, MainActivity.class);
        intent.putExtra("vehicle_test_mode", true);
        intent.putExtra("vehicle_data", vehicleData.toString());
        startActivity(intent);
    }


    /**
     * Linear search by className that stops at the first match. An unknown name leaves the class
     * and the pieces unchanged.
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


    public void onBTVehicleStatClick(View view) {
        ArrayList<PieceView> pieceViews = new ArrayList<>();
        // Only objects tagged with a PieceView count, so scene objects with other tags or none are
        // skipped.
        for (Object3D object : objects) {
            if (object.getTag() != null && object.getTag() instanceof PieceView) {
                pieceViews.add((PieceView) object.getTag());
            }
        }
        ContentDialog contentDialog = new ContentDialog(this, R.layout.vehicle_stat_dialog);

        TextView TVVehicleClass = (TextView) contentDialog.findViewById(R.id.TVVehicleClass);
        TVVehicleClass.setText(currentVehicleClass.getText());

        ImageView IVVehicleClass = (ImageView) contentDialog.findViewById(R.id.IVVehicleClass);
        IVVehicleClass.setImageResource(currentVehicleClass.getIcon());


        int usedBlocks = VehicleUtils.computeUsedBlocks(pieceViews);
        TextView TVUsedBlocks = (TextView) contentDialog.findViewById(R.id.TVUsedBlocks);
        // The block count is shown against 2000 and turns to the warning colour above it. For
        // example, 2150 shows "2150/2000" in warning.
        TVUsedBlocks.setText(usedBlocks + "/2000");
        if (usedBlocks > 2000) {
            TVUsedBlocks.setTextColor(ContextCompat.getColor(this, R.color.colorWarning));
        } else {
            TVUsedBlocks.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // Rates are divided by 10, then shown with "#.#". For example, 73 shows "7.3" and the bar
        // gets Math.round(7.3) = 7, while 70 shows "7" because the trailing zero is dropped.
        float topSpeedRate = (float) VehicleUtils.computeSpeedRate(currentVehicleClass.className, pieceViews) / 10f;
        float weightRate = (float) VehicleUtils.computeWeightRate(pieceViews) / 10f;

        DecimalFormat decimalFormat = new DecimalFormat("#.#");

        TextView TVTopSpeed = (TextView) contentDialog.findViewById(R.id.TVTopSpeed);
        TVTopSpeed.setText(decimalFormat.format(topSpeedRate));

        TextView TVWeight = (TextView) contentDialog.findViewById(R.id.TVWeight);
        TVWeight.setText(decimalFormat.format(weightRate));

        StatBar SBTopSpeed = (StatBar) contentDialog.findViewById(R.id.SBTopSpeed);
        SBTopSpeed.setRate(Math.round(topSpeedRate));

        StatBar SBWeight = (StatBar) contentDialog.findViewById(R.id.SBWeight);
        SBWeight.setRate(Math.round(weightRate));

        contentDialog.show();
    }


    private void disableNotAllowedPieces() {
        // First pass: a piece is disabled if its non-null allowed list lacks the current class, or
        // if it cannot be used in vehicles. A null list allows any class. Pieces are only ever
        // disabled here, never re-enabled.
        ArrayList<Piece> pieces = pieceBuilder.getPieces();
        // Make not allowed pieces disabled
        for (Piece piece : pieces) {
            String[] allowedVehicleClass = piece.getAllowedVehicleClass();
            if (allowedVehicleClass != null && !ArrayUtils.contains(allowedVehicleClass, currentVehicleClass.className)) {
                piece.setEnabled(false);
            } else if (!piece.isCanBeUsedInVehicle()) {
                piece.setEnabled(false);
            }
        }
        // Give groups whose cover is disabled an enabled piece as cover
        ArrayList<Short> groups = new ArrayList<>();
        // Second pass: for each disabled group cover, the first enabled piece of the same group is
        // made cover. Recording the group in the list stops a second cover being chosen for it.
        for (Piece pieceA : pieces) {
            if (!pieceA.isEnabled() && pieceA.isGroupCover() && !groups.contains(pieceA.getGroup())) {
                for (Piece pieceB : pieces) {
                    if (pieceB.isEnabled() && pieceB.getGroup() == pieceA.getGroup()) {
                        pieceB.setGroupCover(true);
                        groups.add(pieceA.getGroup());
                        break;
                    }
                }
            }
        }
        // pieceMenu may not exist yet. The flag asks it to refresh so the enabled states show.
        if (pieceMenu != null) pieceMenu.setNeedsUpdate(true);
    }


    @Override
    public void onSurfaceChanged(float width, float height) {
        // initialized is captured before the base call, so the block below runs only on the first
        // surface change as it stood before this call.
        boolean wasInitialized = initialized;
        super.onSurfaceChanged(width, height);
        // Set after the base call on every surface change.
        orbitControls.setMaxDistance(2400);
        if (!wasInitialized) {
            // The floor mesh is added to objects with the scene, so it is in place before any file
            // contents load.
            currentFloor = new VehicleCreatorFloor(this, "small");
            scene.addChild(currentFloor.mesh);
            scene.addChildren(currentFloor.getLines());
            objects.add(currentFloor.mesh);
            // The saved build opens only now, once the floor and scene exist. The preloader shown
            // in onCreate is then closed.
            if (openFile) {
                String filename = getIntent().getStringExtra("filename");
                fileManager.open(filename);
                PreloaderDialog.close();
            }
        }
    }


    public List<VehicleClass> getVehicleClasses() {
        return vehicleClasses;
    }


    public InterstitialAdManager getInterstitialAdManager() {
        return interstitialAdManager;
    }


    public void onBTMenuClick(View view) {
        vehicleCreatorMenu.show();
    }

}
