/*
 * Printer command languages, each with its label string.
 */
package com.quanetec.gestinmueble.enums;

public enum PrinterType {
    CPCL("CPCL"),
    ESCPOS("ESCPOS");

    private String name;

    PrinterType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
