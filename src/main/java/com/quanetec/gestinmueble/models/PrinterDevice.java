/*
 * Holds one printer as a mutable bean whose equals and hashCode depend on the MAC address alone,
 * so collections treat entries with the same address as one printer whatever their name or type.
 */
package com.quanetec.gestinmueble.models;

import com.quanetec.gestinmueble.enums.PrinterType;

/**
 * A Bluetooth printer: its name, MAC address and command language. Two devices are the same printer
 * when their MAC addresses match; the name is what the printer list shows.
 */
public class PrinterDevice {
    private String name;
    private String macAddress;
    private PrinterType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public PrinterType getType() {
        return type;
    }

    public void setType(PrinterType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrinterDevice)) return false;
        String other = ((PrinterDevice) o).macAddress;
        // Two devices with null addresses count as equal, and hashCode gives both 0, which keeps
        // equals and hashCode consistent.
        return macAddress == null ? other == null : macAddress.equals(other);
    }

    @Override
    public int hashCode() {
        return macAddress == null ? 0 : macAddress.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
