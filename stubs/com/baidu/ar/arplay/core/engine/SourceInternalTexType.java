/*
 * Stand-in for the render engine's input texture types.
 */
package com.baidu.ar.arplay.core.engine;

public enum SourceInternalTexType {
    INTERNAL_2D_TEX
}
