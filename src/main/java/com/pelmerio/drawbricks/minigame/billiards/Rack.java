/*
 * Places colored balls 1 to 9 from a text grid in which each nonzero cell, read row by row, takes
 * the next ball; the white ball is never moved. Each ball's mesh is shifted from its current
 * position by a grid offset rotated into the piece's orientation, and its body is then set to
 * match.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.piece.PieceView;

public class Rack {

    private final String[] racks = new String[]{
            String.join("\n",
                    "0 0 1 0 0",
                    "0 1 0 1 0",
                    "1 0 1 0 1",
                    "0 1 0 1 0",
                    "0 0 1 0 0"
            )
    };
    private int currentIndex = 0;

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void distributeBalls(Ball[] balls, float ballRadius) {
        String[] rows = this.racks[this.currentIndex].split("\n");
        int i = 1;
        for (int x = 0; x < rows.length; x++) {
            String[] row = rows[x].split(" ");
            for (int z = 0; z < row.length; z++) {
                if (!row[z].equals("0")) {
                    PieceView pieceView = balls[i].minigame.getPieceView();
                    float xGap = -ballRadius * 1.45f, zGap = ballRadius * 1.45f;
                    // Offsets are measured from cell (2,2) in steps of 1.45 radii: cell x=0, z=2
                    // moves 2.9 radii along local x.
                    Vector3 translate = new Vector3((x - 2) * xGap, 0, (z - 2) * zGap);
                    translate.applyQuaternion(pieceView.viewMesh.quaternion);
                    balls[i].mesh.translate(translate.x, translate.y, translate.z);
                    balls[i].body.position.copy(balls[i].mesh.position);
                    i++;
                }
            }
        }
        // Exactly nine balls must be placed, otherwise it throws.
        if (i != 10) {
            throw new RuntimeException();
        }
    }
}
