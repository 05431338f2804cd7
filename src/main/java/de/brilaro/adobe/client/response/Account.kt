/*
 * Serializable account response whose nested entitlement carries storage figures; every property
 * has a default, so fields missing from the input decode to empty strings, zero or null.
 */
package de.brilaro.adobe.client.response

import kotlinx.serialization.Serializable

@Serializable data class Account(
    val base:String = "",
    val id:String = "",
    val type:String = "",
    val email:String = "", // 	you@example.com
    val full_name:String = "",
    val first_name:String = "",
    val last_name:String = "",
    val created:String = "",//     1635865433
    val updated:String = "",//     1661786032
    val wcd_guid:String = "",
    val country:String = "",//     US
    val entitlement:Entitlement? = null,
){
    @Serializable data class Entitlement(
        val status:String = "",
        val storage:Storage? = null,
    ){
        /**
         * Storage counts are Long values.
         */
        @Serializable data class Storage(
            val used:Long = 0,
            val limit:Long = 0,
            val display_limit:Long = 0,
            val warn:Long = 0,
        )
    }
}
