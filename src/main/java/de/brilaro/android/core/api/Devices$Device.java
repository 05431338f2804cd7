/*
 * Constants only, with no fields or methods; ordinal() and values() follow the order written here.
 */
package de.brilaro.android.core.api;

/** The devices the Devices$ProductLine constants name. */
public enum Devices$Device {
	/**
	 * Adding a constant anywhere but at the end shifts the ordinal of every constant after it, and
	 * valueOf matches names exactly as written, including Samsung_SG2, which follows the numbered
	 * Samsung_SG2 constants.
	 */
	Samsung_SG2_1, Samsung_SG2_2, Samsung_SG2_3, Samsung_SG2_4, Samsung_SG2_5, Samsung_SG2_6, Samsung_SG2_7,
	Samsung_SG2_8, Samsung_SG2_9, Samsung_SG2_10, Samsung_SG2_11, Samsung_SG2_12, Samsung_SG2_13, Samsung_SG2_14,
	Samsung_SG2_15, Samsung_SG2_16, Samsung_SG2_17, Samsung_SG2_18, Samsung_SG2_19, Samsung_SG2_20,
	Samsung_SG2_21, Samsung_SG2, Samsung_SG3_1, LG_Nexus_4, LG_Optimus_Black, LG_Optimus_G, LG_Optimus_4G,
	LG_Optimus_L5, LG_Optimus_L5_2, LG_Optimus_L7, Samsung_GalaxyNote1_1, Samsung_GalaxyNote2_1, Samsung_SG4_1,
	Samsung_SG4_2, Samsung_SG4_3, Samsung_SG4_4, Samsung_SG4_5, Samsung_SG4_6, Samsung_SG4_7, Samsung_SG4_8,
	Samsung_SG4_9, Samsung_SG4_10, Samsung_SG4_11, Samsung_SG4_12, Samsung_SG4_13, Samsung_SG4_14,
	Samsung_SG4_Mini_1, Kindle_Fire_1st_Gen, Kindle_Fire_2nd_Gen, Kindle_Fire_HD_7_Zoll_2nd_Gen,
	Kindle_Fire_HD_7_Zoll_3nd_Gen, Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WIFI, Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WAN,
	Kindle_3HT7G, Kindle_Fire_HDX_7_Zoll_3rd_Gen_WIFI, Kindle_Fire_HDX_7_Zoll_3rd_Gen_WAN,
	Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WAN, Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WIFI, Sony_Z1
}
