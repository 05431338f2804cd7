/*
 * Models an XMP metadata payload for kotlinx.serialization, with one nested class each for the
 * exif, photoshop, tiff and xmp sections. Every property has a default value, so a key missing
 * from the input decodes to an empty string, empty list, zero or false rather than failing.
 */
package de.brilaro.adobe.client.response.common.payload

import kotlinx.serialization.Serializable

@Serializable
data class Xmp(
    val exif: Exif = Exif(),
    val photoshop: Photoshop = Photoshop(),
    val tiff: Tiff = Tiff(),
    // Qualified because the nested class shares the outer class's name
    val xmp: de.brilaro.adobe.client.response.common.payload.Xmp.Xmp =
        de.brilaro.adobe.client.response.common.payload.Xmp.Xmp()
) {
    @Serializable
    data class Exif(
        val ApertureValue: List<Int> = listOf(),
        val BrightnessValue: List<Int> = listOf(),
        val DateTimeOriginal: String = "",
        val ExposureProgram: String = "",
        val ExposureTime: List<Int> = listOf(),
        val FNumber: List<Int> = listOf(),
        val FlashFired: Boolean = false,
        val FlashFunction: Boolean = false,
        val FlashMode: String = "",
        val FlashRedEyeMode: Boolean = false,
        val FlashReturn: String = "",
        val FocalLength: List<Int> = listOf(),
        val FocalLengthIn35mmFilm: Int = 0,
        val ISOSpeedRatings: Int = 0,
        val MeteringMode: String = "",
        val ShutterSpeedValue: List<Int> = listOf()
    )

    @Serializable
    data class Photoshop(
        val DateCreated: String = ""
    )

    @Serializable
    data class Tiff(
        val Make: String = "",
        val Model: String = "",
        val Orientation: String = ""
    )

    /**
     * Outside this file the class is reached as Xmp.Xmp, apart from the outer type.
     */
    @Serializable
    data class Xmp(
        val CreateDate: String = "",
        val CreatorTool: String = "",
        val ModifyDate: String = ""
    )
}
