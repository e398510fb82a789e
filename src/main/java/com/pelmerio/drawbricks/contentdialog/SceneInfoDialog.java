/*
 * Shows the active camera's position and rotation as one line of colored HTML text. create reads
 * the camera from the activity, turns its quaternion into Euler angles and builds a string in
 * which x, y and z are colored red, green and blue. Positions are rounded to whole units, and
 * angles are converted to degrees and rounded, before Html.fromHtml renders the string into the
 * TextView.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.text.Html;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class SceneInfoDialog extends ContentDialog {
    private final MainActivity activity;

    public SceneInfoDialog(MainActivity activity) {
        super(activity, R.layout.scene_info_dialog);
        this.activity = activity;
    }

    @Override
    public void create() {
        final Camera camera = activity.getCamera();
        final Vector3 eulerAngles = camera.quaternion.toEulerAngles();

        final StringBuilder sb = new StringBuilder();
        sb.append("Camera | ");
        sb.append("Pos: ");
        sb.append("<font color='#f44336'>").append(Math.round(camera.position.x)).append("</font>, ");
        sb.append("<font color='#4caf50'>").append(Math.round(camera.position.y)).append("</font>, ");
        sb.append("<font color='#2196f3'>").append(Math.round(camera.position.z)).append("</font>");
        sb.append(" | Rot: ");
        // The Euler angles are in radians, so each is converted before rounding: for example
        // 1.5708 becomes 90º.
        sb.append("<font color='#f44336'>").append(Math.round(Mathf.toDegrees(eulerAngles.x))).append("º</font>, ");
        sb.append("<font color='#4caf50'>").append(Math.round(Mathf.toDegrees(eulerAngles.y))).append("º</font>, ");
        sb.append("<font color='#2196f3'>").append(Math.round(Mathf.toDegrees(eulerAngles.z))).append("º</font>");

        final TextView textView = findViewById(R.id.TVCameraInfo);
        textView.setText(Html.fromHtml(sb.toString()));
    }
}
