/*
 * Fills the about dialog's version label with the localized "version" text followed by the app's
 * installed version name, read from the package manager.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.R;

public class AboutDialog extends ContentDialog {
    public AboutDialog(AppCompatActivity activity) {
        super(activity, R.layout.about_dialog);
    }

    @Override
    public void create() {
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = pInfo.versionName;
            ((TextView) findViewById(R.id.TVVersion)).setText(activity.getString(R.string.version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
