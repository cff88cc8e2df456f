package com.sytatec.videocompress.b;

/**
 * Three strings fixed at construction; only the label can be replaced later, through setLabel.
 */
public class StringTriple {
    private String label;
    private String value;
    private String extra;

    public StringTriple(String label, String value, String extra) {
        this.label = label;
        this.value = value;
        this.extra = extra;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }
}
