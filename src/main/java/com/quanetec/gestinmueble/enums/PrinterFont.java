/*
 * Maps each receipt section to a printer font name and size; the constructor takes the name first
 * and the size second.
 */
package com.quanetec.gestinmueble.enums;

public enum  PrinterFont {
    TITLE("7", "1"),
    BODY("7", "0"),
    FOOTER("0", "0");


    private String fontSize;

    private String fontName;

    PrinterFont(String fontName, String fontSize) {
        this.fontName = fontName;
        this.fontSize = fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontSize() {
        return fontSize;
    }
}
