/*
 * Makes a configurable vehicle thruster. load fills a working config, the dialog edits it, and
 * onConfigChanged moves it onto the piece view as the config attribute. That attribute then drives
 * animation grouping, the activation group and the sound. onCreateAnimation attaches each thruster
 * to a shared ThrusterPieceAnimation keyed by its stay-powered flag and action button, creating
 * that animation and its sound on first need. onRemoveAnimation detaches it again.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.animation.ThrusterPieceAnimation;
import com.pelmerio.drawbricks.vehiclecontrol.ActionButton;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public class ThrusterPiece extends ModelPiece implements ActivationButtonListener,
      BaseConfigurablePiece, PieceAnimationListener {

   /**
    * Working copy of the config between load and onConfigChanged; it is null afterwards, so
    * createContentDialog needs a fresh load first.
    */
   private ContentValues values;

   public ThrusterPiece(PieceHelper helper) {
      super(helper);
   }

   @Override
   public boolean isUseSettingsTool() {
      MainActivity activity = helper.getActivity();
      return activity != null && activity.isVehicleCreatorMode();
   }

   @Override
   public ContentDialog createContentDialog(MainActivity activity,
         PieceView pieceView, Runnable onConfirmListener) {
      ContentDialog dialog = new ContentDialog(activity, R.layout.thruster_piece_dialog);

      SeekBar sbPower = dialog.findViewById(R.id.SBPower);
      SeekBar sbAcceleration = dialog.findViewById(R.id.SBAcceleration);
      SeekBar sbDeceleration = dialog.findViewById(R.id.SBDeceleration);
      CustomTextView tvActionButton = dialog.findViewById(R.id.TVActionButton);

      // Power is stored as a float and shown ten times larger on the seek bar, so 5.0 appears as
      // 50 and 50 reads back as 5.0.
      sbPower.setValue(values.getFloat("power") * 10);
      sbAcceleration.setValue(values.getInt("accel"));
      sbDeceleration.setValue(values.getInt("decel"));

      NumberPicker npGroup = dialog.findViewById(R.id.NPGroup);
      npGroup.setValue(values.getInt("group"));

      CheckBox cbStayPowered = dialog.findViewById(R.id.CBStayPowered);
      cbStayPowered.setChecked(values.getBoolean("stay_powered"));

      ActionButton.initView(tvActionButton, values.getInt("action_button"));

      dialog.setOnConfirmListener(view -> {
         float power = sbPower.getValue() / 10.0f;
         values.put("power", power);
         values.put("accel", (int) sbAcceleration.getValue());
         values.put("decel", (int) sbDeceleration.getValue());
         values.put("group", npGroup.getValue());
         // stay_powered and action_button are written only when chosen, so the stored config holds
         // those keys just for non-default settings.
         if (cbStayPowered.isChecked()) {
            values.put("stay_powered", true);
         } else {
            values.remove("stay_powered");
         }

         Integer actionButton = (Integer) tvActionButton.getTag();
         if (actionButton > 0) {
            values.put("action_button", actionButton);
         } else {
            values.remove("action_button");
         }

         if (onConfirmListener != null) {
            onConfirmListener.run();
         }
         return true;
      });

      return dialog;
   }

   @Override
   public void load(ContentValues values) {
      // Without saved values, a thruster starts with power 5, acceleration 100, deceleration 0 and
      // group 1. Saved values are cloned, so dialog edits reach the piece view only through
      // onConfigChanged.
      if (values == null) {
         this.values = new ContentValues();
         this.values.put("power", 5.0f);
         this.values.put("accel", 100);
         this.values.put("decel", 0);
         this.values.put("group", 1);
      } else {
         this.values = values.clone();
      }
   }

   @Override
   public void onConfigChanged(PieceView pieceView) {
      // The config is stored on the piece view as a clone, and the working copy is then released.
      pieceView.setAttribute("config", values.clone());
      values = null;
   }

   @Override
   public void onCreate(PieceView pieceView) {
      super.onCreate(pieceView);

      // The uid is assigned once; an existing one is kept.
      if (!pieceView.hasAttribute("uid")) {
         String uid = StringUtils.randomShortUUID();
         pieceView.setAttribute("uid", uid);
      }
   }

   @Override
   public void onCreateAnimation(VehicleControlManager controlManager,
         VehicleControl vehicleControl, PieceView pieceView) {
      ContentValues config = null;
      boolean stayPowered = false;
      ActionButton actionButton = ActionButton.ACTIVATION_BUTTON;
      if (pieceView.hasAttribute("config")) {
         config = (ContentValues) pieceView.getAttribute("config");
      }
      // Without a config, the thruster is not stay-powered and uses
      // ActionButton.ACTIVATION_BUTTON; otherwise action_button is used as an index into
      // ActionButton.values().
      if (config != null) {
         stayPowered = config.getBoolean("stay_powered");
         actionButton = ActionButton.values()[config.getInt("action_button")];
      }

      ThrusterPieceAnimation animation = null;
      // Thrusters with the same stay-powered flag and action button are driven by one animation.
      for (PieceAnimation anim : vehicleControl.pieceAnimations) {
         if (anim instanceof ThrusterPieceAnimation) {
            ThrusterPieceAnimation checkAnimation = (ThrusterPieceAnimation) anim;
            if (stayPowered == checkAnimation.isStayPowered() &&
                  actionButton == checkAnimation.getActionButton()) {
               animation = checkAnimation;
               break;
            }
         }
      }

      if (animation == null) {
         animation = new ThrusterPieceAnimation(vehicleControl);
         animation.setStayPowered(stayPowered);
         animation.setActionButton(actionButton);
         vehicleControl.pieceAnimations.add(animation.init());

         // Each new animation gets its own sound named after both keys, so stay-powered with
         // ordinal 2 gives thruster_piece-1-2.
         String soundName = "thruster_piece-" + (stayPowered ? "1" : "0") + "-" +
               actionButton.ordinal();
         controlManager.soundHandler.addSound(soundName, "sounds/thruster_piece.ogg", true);
         animation.setSoundName(soundName);
      }

      animation.add(pieceView);
      // Explosion emitters are requested for every thruster added, not only for newly created
      // animations.
      controlManager.characterControl.particleSystems.createExplosionParticleEmitters();
   }

   @Override
   public void onRemoveAnimation(VehicleControlManager controlManager,
         VehicleControl vehicleControl, PieceView pieceView) {
      // The piece is passed to every thruster animation's remove, rather than to the one it
      // joined.
      for (PieceAnimation animation : vehicleControl.pieceAnimations) {
         if (animation instanceof ThrusterPieceAnimation) {
            ((ThrusterPieceAnimation) animation).remove(pieceView);
         }
      }
   }

   @Override
   public void onButtonPress(VehicleControlManager controlManager,
         VehicleControlList vehicleControlList, PieceView pieceView) {
   }

   @Override
   public byte getActivationGroup(VehicleControlManager controlManager,
         PieceView pieceView) {
      ContentValues config = null;
      if (pieceView.hasAttribute("config")) {
         config = (ContentValues) pieceView.getAttribute("config");
      }
      // The group comes from the config when present, otherwise 1, and is narrowed to byte.
      return (byte) (pieceView.hasAttribute("config") ? config.getInt("group") : 1);
   }

   @Override
   public float getRotationStep(Vector3 axis, PieceView pieceView) {
      // Rotation about the forward axis uses a fixed step; other axes use ModelPiece's step.
      if (axis.equals(Vector3.forward)) {
         return 0.7853982f;
      } else {
         return super.getRotationStep(axis, pieceView);
      }
   }

   @Override
   public Vector3 getRotationPivot(Vector3 axis, PieceView pieceView) {
      // For every axis, the pivot lies half the piece height below its origin on y.
      return new Vector3(0, -height / 2, 0);
   }

}
