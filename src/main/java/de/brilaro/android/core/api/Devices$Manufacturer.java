package de.brilaro.android.core.api;

/** The makers of the devices a Devices$ProductLine names. */
public enum Devices$Manufacturer {
	Samsung, LG, Amazon, Sony
}
