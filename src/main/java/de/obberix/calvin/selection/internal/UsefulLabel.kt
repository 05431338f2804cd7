package de.obberix.calvin.selection.internal

/**
 * Image labels, as the image labeler names them, that the selection treats specially.
 */
internal enum class UsefulLabel(val label: String) {
    FACE("Face"),
    SMILE("Smile"),
    EYES_OPEN("Eyes open"),
    BLEEDED_FACE("Bleeded face"),
    JACKET("Jacket"),
    FUN("Fun"),
    JEANS("Jeans"),
    EATING("Eating"),
    MEAL("Meal"),
    FAST_FOOD("Fast food"),
    FOOD("Food"),
    CHAIR("Chair"),
    SITTING("Sitting"),
    SKY("Sky"),
    VEHICLE("Vehicle"),
    EYELASH("Eyelash"),
    FLESH("Flesh"),
    MOUTH("Mouth"),
    PILLOW("Pillow"),
    SKIN("Skin"),
    SLEEP("Sleep"),
    ROOM("Room"),
}
