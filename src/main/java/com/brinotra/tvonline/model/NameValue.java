/*
 * Name and value pair; the no-argument constructor lets JSON parsing create it.
 */
package com.brinotra.tvonline.model;

public class NameValue {
    public String name;
    public String value;

    public NameValue() {
    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
