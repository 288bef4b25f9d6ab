/*
 * Holds one drawing step: either a single point or a path, plus its color, width and whether it
 * erases. Each constructor sets the other shape field to null, so isPath tells the two kinds
 * apart.
 */
package com.privivik.app.painter;

import android.graphics.Path;
import android.graphics.Point;

public class DrawStroke {
    public int color;
    public Point point;
    public Path path;
    public float width;
    public boolean erase;

    public DrawStroke(Point point, int color, float width, boolean erase) {
        this.point = point;
        this.path = null;
        this.color = color;
        this.width = width;
        this.erase = erase;
    }

    public DrawStroke(Path path, int color, float width, boolean erase) {
        this.path = path;
        this.point = null;
        this.color = color;
        this.width = width;
        this.erase = erase;
    }

    public boolean isPath() {
        return path != null;
    }
}
