package de.brilaro.cewe.applib.core.ui.task.my_account

import android.content.Context

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.xtci.CodeException
import de.brilaro.cewe.xtci.model.ClientStrategyException

object UtilMyAccount {
    /**
     * Null when the ordering details carry no client strategy exceptions block. Exceptions from
     * fetching the ordering details propagate.
     */
    private fun getClientStrategyExceptions(context: Context): List<ClientStrategyException>? {
        val xtciService = AbsApplicationCewe.getXtciService(context)
        val orderingDetails = xtciService.orderingDetails
        return orderingDetails
            .content
            .clientStrategyExceptions
            ?.clientStrategyExceptions
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun isSSOPartner(context: Context): Boolean {
        // A CodeException while reading the ordering details counts as "no SSO", so it never
        // reaches the caller here.
        return try {
            val affectedProfiles = getClientStrategyExceptions(context)
            //{"userinsert_strategy": "goto_url", ...}
            if (affectedProfiles.isNullOrEmpty()) {
                false
            } else {
                // One entry with the "goto_url" user insert strategy is enough.
                affectedProfiles.any { it.userinsertStrategy == "goto_url" }
            }
        } catch (ex: CodeException) {
            //no ordering details available, so we assume we don't have SSO
            false
        }
    }

    /**
     * @return Gibt den Link zum Kontobereich zurück, wenn vorhanden, ansonsten null
     */
    @JvmStatic
    @Throws(InterruptedException::class, CodeException::class)
    fun getMyAccountLink(context: Context): String? {
        //Jetzt versuchen wir uns zu holen welcher Link den passenden MyAccount spendet
        //{ "my_account_strategy": "goto_url" , ...}
        val clientStrategyExceptions = getClientStrategyExceptions(context) ?: return null
        // The first matching entry wins, and its target may itself be null. Unlike isSSOPartner, a
        // CodeException reaches the caller.
        return clientStrategyExceptions
            .firstOrNull { it.myAccountStrategy == "goto_url" }
            ?.myAccountTarget

    }
}
