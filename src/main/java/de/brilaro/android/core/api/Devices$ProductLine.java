/*
 * Maps each product line to a manufacturer and the Devices$Device constants it covers, but keeps
 * only the devices. Each constant hands its devices to the constructor as varargs, which stores
 * them as one array in the order listed, and getDevices returns that array.
 */
package de.brilaro.android.core.api;

/** A ProductLine groups different Devices of the same type of Manufacturer, possibly over successive hardware generations.
 * At the moment it is just added metadata; the manufacturer is not stored.
 * **/
public enum Devices$ProductLine {
	/** Samsung */
	GalaxyS2(Devices$Manufacturer.Samsung,
			Devices$Device.Samsung_SG2_1,		
			Devices$Device.Samsung_SG2_2,		
			Devices$Device.Samsung_SG2_3,		
			Devices$Device.Samsung_SG2_4,		
			Devices$Device.Samsung_SG2_5,		
			Devices$Device.Samsung_SG2_6,		
			Devices$Device.Samsung_SG2_7,		
			Devices$Device.Samsung_SG2_8,		
			Devices$Device.Samsung_SG2_9,		
			Devices$Device.Samsung_SG2_10,		
			Devices$Device.Samsung_SG2_11,		
			Devices$Device.Samsung_SG2_12,		
			Devices$Device.Samsung_SG2_13,		
			Devices$Device.Samsung_SG2_14,		
			Devices$Device.Samsung_SG2_15,		
			Devices$Device.Samsung_SG2_16,		
			Devices$Device.Samsung_SG2_17,		
			Devices$Device.Samsung_SG2_18,		
			Devices$Device.Samsung_SG2_19,		
			Devices$Device.Samsung_SG2_20,		
			Devices$Device.Samsung_SG2_21,
			Devices$Device.Samsung_SG2

	),
	/**
	 * A line with a single device still gets an array, here of length one.
	 */
	GalaxyS3(Devices$Manufacturer.Samsung,
			Devices$Device.Samsung_SG3_1
	),
	
	/** LG */
	Nexus4(Devices$Manufacturer.LG,		
			Devices$Device.LG_Nexus_4),

	Optimus_Black(Devices$Manufacturer.LG,		
			Devices$Device.LG_Optimus_Black),

	Optimus_G(Devices$Manufacturer.LG, 		
			Devices$Device.LG_Optimus_G,		
			Devices$Device.LG_Optimus_4G),

	/**
	 * Three devices, with LG_Optimus_L5_2 placed between the two others.
	 */
	Optimus_L(Devices$Manufacturer.LG,		
			Devices$Device.LG_Optimus_L5,		
			Devices$Device.LG_Optimus_L5_2,		
			Devices$Device.LG_Optimus_L7),
	
	/**
	 * Samsung lines resume after the LG ones, so the declaration order seen through values() and
	 * ordinal() is not grouped by manufacturer.
	 */
	GalaxyNote1(Devices$Manufacturer.Samsung,
			Devices$Device.Samsung_GalaxyNote1_1
	),
	
	GalaxyNote2(Devices$Manufacturer.Samsung,
			Devices$Device.Samsung_GalaxyNote2_1
	),
		
	/**
	 * Fourteen devices, listed from Samsung_SG4_1 to Samsung_SG4_14 in order.
	 */
	GalaxyS4(Devices$Manufacturer.Samsung,
			Devices$Device.Samsung_SG4_1,
			Devices$Device.Samsung_SG4_2,
			Devices$Device.Samsung_SG4_3,
			Devices$Device.Samsung_SG4_4,
			Devices$Device.Samsung_SG4_5,
			Devices$Device.Samsung_SG4_6,
			Devices$Device.Samsung_SG4_7,
			Devices$Device.Samsung_SG4_8,
			Devices$Device.Samsung_SG4_9,
			Devices$Device.Samsung_SG4_10,
			Devices$Device.Samsung_SG4_11,
			Devices$Device.Samsung_SG4_12,
			Devices$Device.Samsung_SG4_13,
			Devices$Device.Samsung_SG4_14
	),
	
	GalaxyS4Mini(Devices$Manufacturer.Samsung,
			Devices$Device.Samsung_SG4_Mini_1
	),
	
	/**
	 * Eleven Amazon devices; the first one sits on the manufacturer's line.
	 */
	Kindle(Devices$Manufacturer.Amazon,		Devices$Device.Kindle_Fire_1st_Gen,		
			Devices$Device.Kindle_Fire_2nd_Gen,		
			Devices$Device.Kindle_Fire_HD_7_Zoll_2nd_Gen,		
			Devices$Device.Kindle_Fire_HD_7_Zoll_3nd_Gen,		
			Devices$Device.Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WIFI,		
			Devices$Device.Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WAN,		
			Devices$Device.Kindle_3HT7G,		
			Devices$Device.Kindle_Fire_HDX_7_Zoll_3rd_Gen_WIFI,		
			Devices$Device.Kindle_Fire_HDX_7_Zoll_3rd_Gen_WAN,		
			Devices$Device.Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WAN,		
			Devices$Device.Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WIFI),

	/**
	 * The semicolon after the last constant ends the list so the field and methods can follow.
	 */
	Sony_Z(Devices$Manufacturer.Sony,
			Devices$Device.Sony_Z1 );
	
	
	/**
	 * Holds at least one device for each constant, since every constant above passes one or more.
	 */
	private Devices$Device[] devices;	
	Devices$ProductLine(Devices$Manufacturer man, Devices$Device ... devices){
		this.devices = devices;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so a caller that writes into it changes what
	 * every later caller sees.
	 */
	public Devices$Device[] getDevices(){
		return devices;
	}
}
