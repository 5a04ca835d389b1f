package com.mivilin.agentdepot.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.MontantRequest
import com.mivilin.agentdepot.data.model.ParrainageVue
import com.mivilin.agentdepot.data.model.RetraitPwRequest
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.ChampTexte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.components.HeroHeader
import com.mivilin.agentdepot.ui.components.StatusPill
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.theme.AD

/** Moyens de paiement proposés pour le retrait des gains de parrainage. */
private val MODES = listOf("orange_money" to "Orange Money", "moov_money" to "Moov Money")

/** Charge l'état du parrainage ; l'échec est rapporté dans [erreur], la vue précédente reste. */
suspend fun charger(vue: MutableState<ParrainageVue?>, erreur: MutableState<String?>) {
    try {
        val r = RetrofitClient.api.parrainage()
        if (r.isSuccessful) { vue.value = r.body(); erreur.value = null }
        else erreur.value = r.erreurApi()?.message ?: "Chargement impossible."
    } catch (e: Exception) { erreur.value = "Connexion impossible." }
}

/** Partage une invitation avec le code de parrainage. */
fun partager(ctx: Context, texte: String?) {
    val envoi = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
        Intent.EXTRA_TEXT,
        "Rejoins-moi sur Goal Express ⚽ Dépose et retire sur tes bookmakers par Orange Money. " +
            "À l'inscription, entre mon code de parrainage : $texte",
    )
    ctx.startActivity(Intent.createChooser(envoi, "Partager mon code"))
}

/** Parrainage : mon code, mon parrain, mes filleuls et le portefeuille des gains. */
@Composable
fun ParrainageScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val vue = remember { mutableStateOf<ParrainageVue?>(null) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val occupe = remember { mutableStateOf(false) }
    val codeSaisi = remember { mutableStateOf("") }
    val retrait = remember { mutableStateOf(false) }
    val transfert = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { charger(vue, erreur) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        HeroHeader("Invite tes amis", "PARRAINAGE")
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            erreur.value?.let { Text(it, color = AD.red, fontSize = 13.sp) }
            info.value?.let { Text(it, color = AD.gold, fontSize = 13.sp) }
            TextButton(onClick = ParrainageLoadAction(scope, vue, erreur),
                content = ParrainageContenus.actualiser)
            val d = vue.value
            if (d == null) {
                if (erreur.value == null) CircularProgressIndicator(color = AD.orange)
            } else {
                if (!d.systeme_actif) Carte(contenu = ParrainageContenus.enPause)

                // Mon code
                Carte {
                    Text("Mon code de parrainage", color = AD.muted, fontSize = 12.sp)
                    if (d.code != null) {
                        Text(d.code, style = MaterialTheme.typography.headlineMedium, color = AD.gold)
                        if (d.code_suspendu) Text("Ton code est suspendu : il ne rapporte plus de gains pour le moment.", color = AD.red, fontSize = 12.sp)
                        Row {
                            TextButton(onClick = ParrainageCopyAction(ctx, d, info),
                                content = ParrainageContenus.copier)
                            TextButton(onClick = ParrainageShareAction(d, ctx),
                                content = ParrainageContenus.partager)
                        }
                    } else {
                        if (!d.numero_verifie) Text("Vérifie d'abord ton numéro WhatsApp dans Mon compte.", color = AD.muted, fontSize = 12.sp)
                        GrosBouton(if (occupe.value) "Patiente…" else "Activer mon code",
                            onClick = ParrainageActivateAction(scope, occupe, info, vue, erreur), actif = !occupe.value)
                    }
                    Text("Tu gagnes ${d.taux_pct.toString().removeSuffix(".0")} % de chaque dépôt de tes filleuls.",
                        color = AD.muted, fontSize = 12.sp)
                }

                // Mon parrain
                d.parrain?.let { p ->
                    Carte {
                        Text("Mon parrain", color = AD.muted, fontSize = 12.sp)
                        Text(p, fontWeight = FontWeight.Bold)
                    }
                }
                if (d.peut_lier) {
                    Carte {
                        Text("Un ami t'a invité ? Entre son code.", fontWeight = FontWeight.Bold)
                        ChampTexte(codeSaisi.value, CodeSaisiFormatter(codeSaisi), "Code de parrainage")
                        GrosBouton("Valider le code", ParrainageLierClick(scope, codeSaisi, info, vue, erreur),
                            actif = codeSaisi.value.isNotEmpty())
                    }
                }

                // Portefeuille des gains
                Carte {
                    Text("Portefeuille parrainage", color = AD.muted, fontSize = 12.sp)
                    Text(fcfa(d.solde), style = MaterialTheme.typography.headlineMedium, color = AD.orange)
                    Text("${fcfa(d.gains_total)} gagnés · ${d.nb_commissions} commission(s) · ${d.nb_filleuls} filleul(s)",
                        color = AD.muted, fontSize = 12.sp)
                    Row {
                        TextButton(onClick = SetRetraitTrue(retrait),
                            content = ParrainageContenus.retirer)
                        TextButton(onClick = SetTransfertTrue(transfert),
                            content = ParrainageContenus.versRoulette)
                    }
                }

                if (d.filleuls.isNotEmpty()) {
                    Text("Mes filleuls", style = MaterialTheme.typography.titleMedium)
                    d.filleuls.forEach { f ->
                        Carte {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(f.nom, fontWeight = FontWeight.Bold)
                                    Text("${f.depots} dépôt(s) · ${fcfa(f.total_depose)}", color = AD.muted, fontSize = 12.sp)
                                }
                                Text("+${fcfa(f.gain)}", color = AD.pitch, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                if (d.mouvements.isNotEmpty()) {
                    Text("Mouvements", style = MaterialTheme.typography.titleMedium)
                    d.mouvements.forEach { m ->
                        Carte {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(m.type.replace("_", " ").replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.Bold)
                                    Text("${m.cree_le.take(16).replace("T", " ")} · solde ${fcfa(m.solde_apres)}", color = AD.muted, fontSize = 12.sp)
                                }
                                Text((if (m.montant > 0) "+" else "") + fcfa(m.montant),
                                    color = if (m.montant >= 0) AD.pitch else AD.red, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                if (d.retraits.isNotEmpty()) {
                    Text("Mes demandes de retrait", style = MaterialTheme.typography.titleMedium)
                    d.retraits.forEach { r ->
                        Carte {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("${fcfa(r.montant)} → ${MODES.toMap()[r.mode] ?: r.mode}", fontWeight = FontWeight.Bold)
                                    Text(r.cree_le.take(16).replace("T", " "), color = AD.muted, fontSize = 12.sp)
                                }
                                StatusPill(r.statut)
                            }
                        }
                    }
                }

                if (retrait.value) {
                    RetraitPwDialog(d, onClose = { retrait.value = false }) { montant, numero, mode ->
                        try {
                            val r = RetrofitClient.api.parrainageRetrait(RetraitPwRequest(montant, numero, mode))
                            if (r.isSuccessful) {
                                info.value = "Demande de retrait envoyée ✅"; charger(vue, erreur); null
                            } else r.erreurApi()?.message ?: "Retrait refusé."
                        } catch (e: Exception) { "Connexion impossible." }
                    }
                }
                if (transfert.value) {
                    MontantDialog("Vers le portefeuille roulette", "Disponible : ${fcfa(d.solde)}",
                        onClose = { transfert.value = false }) { montant ->
                        try {
                            val r = RetrofitClient.api.parrainageTransfert(MontantRequest(montant))
                            if (r.isSuccessful) {
                                info.value = "Transfert effectué ✅ Solde roulette : ${fcfa(r.body()?.solde_roulette ?: 0)}"
                                charger(vue, erreur); null
                            } else r.erreurApi()?.message ?: "Transfert refusé."
                        } catch (e: Exception) { "Connexion impossible." }
                    }
                }
            }
        }
    }
}

/** Retrait du portefeuille parrainage : montant, numéro et moyen de paiement. */
@Composable
private fun RetraitPwDialog(
    d: ParrainageVue,
    onClose: () -> Unit,
    envoyer: suspend (montant: Int, numero: String, mode: String) -> String?,
) {
    val scope = rememberCoroutineScope()
    val montant = remember { mutableStateOf("") }
    val numero = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf(MODES.first().first) }
    val charge = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = ParrainageContenus.titreRetrait,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Disponible : ${fcfa(d.solde)} · minimum ${fcfa(d.retrait_min)}", color = AD.muted, fontSize = 12.sp)
                ChampTexte(montant.value, MontantFilter(montant), "Montant", clavier = KeyboardType.Number, suffixe = "FCFA")
                ChampTexte(numero.value, NumeroFilter(numero), "Numéro qui reçoit", clavier = KeyboardType.Phone)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MODES.forEach { (k, nom) ->
                        FilterChip(selected = mode.value == k, onClick = ModeSelect(k, mode), label = { Text(nom) },
                            colors = FilterChipDefaults.filterChipColors(containerColor = AD.surface2, labelColor = AD.text, selectedContainerColor = AD.orange, selectedLabelColor = Color(0xFF1A0E03)))
                    }
                }
                erreur.value?.let { Text(it, color = AD.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = RetraitPwEnvoiClick(scope, montant, numero, erreur, charge, envoyer, onClose, mode),
                enabled = !charge.value) { with(RetraitPwSendLabel(charge)) { invoke() } }
        },
        dismissButton = { TextButton(onClick = onClose, content = ParrainageContenus.annuler) },
        containerColor = AD.surface,
    )
}

/** Saisie d'un montant envoyé par [envoyer] ; `null` en retour ferme la saisie. */
@Composable
private fun MontantDialog(titre: String, texte: String, onClose: () -> Unit, envoyer: suspend (Int) -> String?) {
    val scope = rememberCoroutineScope()
    val montant = remember { mutableStateOf("") }
    val erreur = remember { mutableStateOf<String?>(null) }
    val charge = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(titre) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(texte, color = AD.muted, fontSize = 12.sp)
                ChampTexte(montant.value, MontantDialogAmountFilter(montant), "Montant", clavier = KeyboardType.Number, suffixe = "FCFA")
                erreur.value?.let { Text(it, color = AD.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = MontantDialogValidate(scope, montant, erreur, charge, envoyer, onClose),
                enabled = !charge.value) { with(MontantDialogButtonText(charge)) { invoke() } }
        },
        dismissButton = { TextButton(onClick = onClose, content = ParrainageContenus.annuler) },
        containerColor = AD.surface,
    )
}
