package com.mivilin.agentdepot.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

object UssdDialer {
    /**
     * Liste les SIM actives de l'appareil, triées par slot.
     * Retourne emptyList() si la permission READ_PHONE_STATE manque ou en cas d'erreur.
     */
    fun sims(c: Context): List<SimInfo> {
        // Without READ_PHONE_STATE the list can't be read, so return empty instead of throwing.
        if (!aPermission(c, Manifest.permission.READ_PHONE_STATE)) return emptyList()
        return try {
            val sm = c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // A null list also gives empty. The label joins carrier and display names, skipping
            // null or blank ones, so it can be empty.
            sm.activeSubscriptionInfoList?.map { sub ->
                SimInfo(
                    sub.simSlotIndex,
                    listOf(sub.carrierName?.toString(), sub.displayName?.toString())
                        .filter { !it.isNullOrBlank() }
                        .joinToString(" ")
                        .trim(),
                    sub.subscriptionId,
                )
            }?.sortedBy { it.slot } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Appelle directement [code] (USSD) et demande si possible la SIM [slot]
     * (0 = SIM 1, 1 = SIM 2…). Tous les appareils ne respectent pas ces extras.
     */
    fun composer(c: Context, code: String, slot: Int) {
        // Uri.encode keeps '#' from being read as a fragment: "*123#" becomes "tel:*123%23".
        val uri = Uri.parse("tel:" + Uri.encode(code))
        val intent = Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A negative slot sends no SIM hint and leaves the choice to the system.
        if (slot >= 0) {
            // Extras de choix de SIM, selon les constructeurs
            intent.putExtra("com.android.phone.force.slot", true)
            intent.putExtra("com.android.phone.extra.slot", slot)
            intent.putExtra("slot", slot)
            intent.putExtra("simSlot", slot)
            intent.putExtra("slot_id", slot)
            // Compte téléphonique correspondant au slot, s'il existe
            try {
                if (aPermission(c, Manifest.permission.READ_PHONE_STATE)) {
                    val tm = c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                    val handles = tm.callCapablePhoneAccounts
                    // The slot indexes the call-capable accounts; with fewer accounts no handle is
                    // added.
                    handles.getOrNull(slot)?.let {
                        intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
                    }
                }
            } catch (_: Exception) { /* permission manquante ou API absente, tant pis */ }
        }
        // ACTION_CALL needs CALL_PHONE, which is not checked here; without it startActivity
        // throws.
        c.startActivity(intent)
    }

    /** Comme [composer], sur la SIM de l'abonnement [subId] (retrouvée par son slot). */
    fun composerSur(c: Context, code: String, subId: Int) =
        composer(c, code, sims(c).firstOrNull { it.subId == subId }?.slot ?: -1)

    fun aPermission(c: Context, p: String): Boolean =
        ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED
}
