/*
 * Holds a device marketing name as a CaseState. equals, hashCode and toString use only that name,
 * so two instances with equal names are equal states.
 */
package de.brilaro.applib_mobilecase.model.state

class CaseStateDevice(val deviceMarketingName: String) : CaseState {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CaseStateDevice) return false
        return deviceMarketingName == other.deviceMarketingName
    }

    override fun hashCode(): Int {
        return deviceMarketingName.hashCode()
    }

    override fun toString(): String {
        return "CaseStateDevice(deviceMarketingName=$deviceMarketingName)"
    }


}
