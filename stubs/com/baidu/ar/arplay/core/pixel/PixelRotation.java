/*
 * Stand-in for the render engine's pixel rotations.
 */
package com.baidu.ar.arplay.core.pixel;

public enum PixelRotation {
    NoRotation,
    RotateLeft
}
