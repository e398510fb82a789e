package com.pelmerio.drawbricks.tool;

import android.widget.CheckBox;
import android.widget.ListView;

import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class ToolProbeTest extends ToolTestBase {
    private void dump(String label) {
        System.out.println("== " + label + " history=" + activity.historyManager.getCount());
        for (PieceView p : pieces()) System.out.println("   " + p.piece.getName() + " pos=" + p.colliderMesh.position + " size=" + p.width + "," + p.height + "," + p.depth + " b=" + p.getAttribute("buildingID") + " vis=" + p.colliderMesh.isVisible());
    }

    @Test
    public void probeBuilding() {
        try {
            host.click("BTBuildings");
            host.awaitBackground();
            host.item("GVGeneralBuildings", 0);
            host.awaitBackground();
            host.click("BTBuild");
            host.awaitBackground();
            host.click("BTConfirm");
            host.back();
            host.click("BTFinish");
            dump("building");
            System.out.println("front " + host.window());
            host.back();
            System.out.println("front " + host.window());
            tool("move");
            ((CheckBox) host.view("CBMoveBuilding")).setChecked(true);
            PieceView p = pieces().get(0);
            tap(p);
            MoveTool move = (MoveTool) activity.tools.get("move");
            System.out.println("active " + (move.activeObjects == null ? null : move.activeObjects.size()));
            for (TransformControlsTool.Button b : move.getButtons()) if (b.side == Side.RIGHT) tap(b.mesh.getWorldPosition());
            dump("moved building");
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }

    public void xprobeClone() {
        try {
            tap(0, 0, 0);
            tap(last());
            tool("clone");
            host.click("BTMultiSelect");
            tap(pieces().get(0));
            System.out.println("selected text " + ((android.widget.TextView) host.view("TVSelectedPieces")).getText());
            host.click("BTClone");
            tap(300, 0, 0);
            dump("clone placed");
            host.click("BTRotateX");
            dump("clone rotX");
            host.click("BTRotateY");
            dump("clone rotY");
            host.click("BTConfirm");
            dump("confirmed");
        } catch (Throwable t) { t.printStackTrace(System.out); }
        try {
            tool("face_select");
            host.click("BTWireframeMode");
            System.out.println("wire " + host.view("BTWireframeMode").isSelected() + " children " + activity.getScene().getChildren().size());
            host.click("BTWireframeMode");
            System.out.println("wire " + host.view("BTWireframeMode").isSelected() + " children " + activity.getScene().getChildren().size());
        } catch (Throwable t) { t.printStackTrace(System.out); }
        try {
            activity.setCurrentPiece(activity.getPieceHelper().getPieceById(9160));
            tool("pencil");
            tap(-300, 0, 0);
            tap(-300, 0, 300);
            tool("merge");
            host.click("BTSelectAllByType");
            System.out.println("front " + host.window());
            ListView list = (ListView) ((android.view.ViewGroup) host.window()).getChildAt(0);
            System.out.println("list " + list);
            dump("before merge");
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
