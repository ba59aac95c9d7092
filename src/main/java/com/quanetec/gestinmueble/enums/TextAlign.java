/*
 * Text alignments, each with its label string.
 */
package com.quanetec.gestinmueble.enums;

public enum TextAlign {
    LEFT("LEFT"),
    CENTER("CENTER"),
    RIGHT("RIGHT");

    private String name;

    TextAlign(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
