package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's Stroke: the outline width (px) and colour of a circle.
 */
public class Stroke {

    private final int width;
    private final int color;

    public Stroke(int width, int color) {
        this.width = width;
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
