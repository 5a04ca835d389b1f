/*
 * Drives the referral screen with Compose UI tests on top of EcranTest. Each test first sets state
 * on the stub server and on the shared Compte objects, then opens the screen with ouvrir(), waits
 * for the expected texts, and checks the account fields that the UI actions changed. The helpers
 * open the screen through Plus, click by text after scrolling, find editable fields by their
 * label, create referee accounts linked to this account, and add a credited bookmaker deposit. The
 * last test calls the two send handlers directly, with states it builds itself, to check input
 * validation without the UI.
 */
package com.mivilin.agentdepot

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mivilin.agentdepot.data.model.RetraitPw
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.screens.MontantDialogValidate
import com.mivilin.agentdepot.ui.screens.RetraitPwEnvoiClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Compte
import stubs.Depot
import stubs.ServeurApi
import stubs.creerCompte
import stubs.iso
import stubs.maintenant

/** Parrainage : mon code, mon parrain, mes filleuls, commissions et portefeuille des gains. */
class ParrainageTest : EcranTest() {
    /**
     * Expected own code: "G" followed by the last 6 characters of telephone, so a number ending in
     * 112233 gives G112233 (7 characters, under the 8 the input keeps).
     */
    private val monCode get() = "G" + telephone.takeLast(6)

    /** Ouvre l'écran (Plus → Parrainage) ; l'état serveur mis avant est celui qu'il charge. */
    private fun ouvrir() {
        // Each step waits for its label before clicking, so a click never targets a node that is
        // not yet shown. Ending on the wallet title means the screen has loaded before the
        // caller's checks run.
        attendre("Plus"); compose.onNodeWithText("Plus").performClick()
        attendre("Parrainage"); compose.onNodeWithText("Parrainage").performClick()
        attendre("Portefeuille parrainage")
    }
    /**
     * Scrolls the node into view first, because buttons lower on this long screen may lie outside
     * the viewport.
     */
    private fun cliquer(texte: String) = compose.onNodeWithText(texte).performScrollTo().performClick()
    /**
     * Matches only nodes that accept SetText and whose text holds the label, so a plain text
     * showing the same words is not picked.
     */
    private fun champ(libelle: String) = compose.onNode(hasSetTextAction() and hasText(libelle))

    /** Un filleul du compte (autre numéro, lié à mon code). */
    private fun filleul(n: Int) = ServeurApi.creerCompte(telephone + n).apply { parrainId = compte.id }

    /** Dépôt bookmaker du filleul, crédité par le serveur (commission du parrain comprise). */
    private fun depotCredite(f: Compte, montant: Int) = with(ServeurApi) {
        // Only the referee id and montant vary; the other fields are fixed, and the amount is also
        // written inside the code string.
        val d = Depot(nouvelId(), f.id, "1xbet", "12345678", "1xBet", "OUEDRAOGO Issa", montant,
            "*144*2*1*70112233*$montant#", maintenant())
        // The append locks on ServeurApi (the receiver of with), so it cannot interleave with
        // other code that locks the same object while it touches depots.
        synchronized(this) { depots += d }
        // Validation is what credits the deposit. The tests below expect it to add 1 % to the
        // referrer's soldePw, e.g. 5 000 F → 50 F.
        validerDepot(d.id)
    }

    @Test
    fun voirLEtatDuParrainage() {
        // Sets up both sides of the chain: a referrer with its own code (P plus the last 6 digits)
        // that this account links to, and a referee whose 10 000 F deposit should yield a 100 F
        // commission.
        val parrain = ServeurApi.creerCompte(telephone + "1")
        parrain.codeParrain = "P" + telephone.takeLast(6)
        compte.codeParrain = monCode; compte.parrainId = parrain.id
        depotCredite(filleul(2), 10_000)
        // A pending withdrawal is added straight to the account; the screen shows its mode key
        // orange_money as Orange Money and the status en_attente as En attente.
        compte.retraitsPw.add(RetraitPw(ServeurApi.nouvelId(), 1000, "orange_money", "en_attente", iso()))
        ouvrir()
        attendre(monCode)
        attendre("P" + telephone.takeLast(6))
        // Expected masked name of the referee: the last 8 characters of its number keep the first
        // 2 and last 2, with four dots between. For example, 70112232 gives 70••••32.
        val pseudo = (telephone + "2").takeLast(8).let { it.take(2) + "••••" + it.takeLast(2) }
        attendre(pseudo)
        // The referee line counts and sums its deposits; the totals line counts the single 100 F
        // commission and the single referee.
        attendre("1 dépôt(s) · ${fcfa(10_000)}")
        attendre("+${fcfa(100)}")
        attendre("${fcfa(100)} gagnés · 1 commission(s) · 1 filleul(s)")
        attendre("Tu gagnes 1 % de chaque dépôt de tes filleuls.")
        attendre("Commission")
        attendre("${fcfa(1000)} → Orange Money")
        attendre("En attente")
        // Lié et déjà parrainé : plus de saisie de code ni de bouton d'activation.
        compose.onNodeWithText("Valider le code").assertDoesNotExist()
        compose.onNodeWithText("Activer mon code").assertDoesNotExist()
    }

    @Test
    fun activerCopierEtPartagerMonCode() {
        ouvrir()
        // The fresh account has no code yet, so this hint shows; the activation button is still
        // clicked right after.
        attendre("Vérifie d'abord ton numéro WhatsApp dans Mon compte.")
        cliquer("Activer mon code")
        // The code is generated by the stub server, so the test polls the shared Compte until it
        // is set instead of predicting its value.
        compose.waitUntil(10_000) { compte.codeParrain != null }
        val code = compte.codeParrain!!
        attendre(code)
        cliquer("Copier")
        attendre("Code copié ✅")
        // The copied text is read back from the app's ClipboardManager; its first item must equal
        // the code.
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, cm.primaryClip!!.getItemAt(0).text.toString())
        cliquer("Partager")
        // Sharing starts a chooser. Robolectric's shadow records the started intent, and
        // nextStartedActivity returns it without launching anything.
        val choix = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT. The untyped
        // getParcelableExtra is deprecated on newer API levels, hence the suppression.
        @Suppress("DEPRECATION") val envoi = choix.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envoi.action)
        // Only the end of the shared text is fixed: it must close with a colon, a space and the
        // code.
        assertTrue(envoi.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(": $code"))
    }

    @Test
    fun lierLeCodeDUnParrain() {
        // A second account owns code Q plus the last 6 digits. This account gets its own code so
        // that the self-referral refusal can be tried.
        val autre = "Q" + telephone.takeLast(6)
        compte.codeParrain = monCode
        ServeurApi.creerCompte(telephone + "1").codeParrain = autre
        ouvrir()
        // Saisie mise en forme : majuscules, lettres et chiffres, 8 au plus.
        champ("Code de parrainage").performScrollTo().performTextInput("zz9-zz9 zz9")
        // The input zz9-zz9 zz9 is uppercased, loses its dash and spaces, and is cut to 8
        // characters: ZZ9ZZ9ZZ9 → ZZ9ZZ9ZZ.
        attendre("ZZ9ZZ9ZZ")
        cliquer("Valider le code")
        // No account has that code, so it is refused.
        attendre("Ce code de parrainage n'existe pas.")
        // The own code is typed in lower case. The field uppercases it, so it still matches this
        // account's code and is refused.
        champ("Code de parrainage").performTextReplacement(monCode.lowercase())
        cliquer("Valider le code")
        attendre("Tu ne peux pas utiliser ton propre code.")
        // The refusal leaves the account unlinked.
        assertNull(compte.parrainId)
        champ("Code de parrainage").performTextReplacement(autre)
        cliquer("Valider le code")
        attendre("Code enregistré ✅")
        attendre("Mon parrain")
        attendre(autre)
        // Success links this account to the other account's id, and the input row disappears.
        assertEquals(ServeurApi.compte(telephone + "1")!!.id, compte.parrainId)
        compose.onNodeWithText("Valider le code").assertDoesNotExist()
    }

    @Test
    fun leDepotDUnFilleulRapporteUneCommission() {
        // The account needs its own code before a referee is linked. The first load shows one
        // referee and nothing earned.
        compte.codeParrain = monCode
        val f = filleul(1)
        ouvrir()
        attendre("${fcfa(0)} gagnés · 0 commission(s) · 1 filleul(s)")
        // The deposit is credited after the screen has loaded, so it shows only once Actualiser
        // reloads. 1 % of 5 000 F gives 50 F, both on screen and in soldePw.
        depotCredite(f, 5000)
        cliquer("Actualiser")
        attendre("${fcfa(50)} gagnés · 1 commission(s) · 1 filleul(s)")
        attendre("+${fcfa(50)}")
        assertEquals(50, compte.soldePw)
    }

    @Test
    fun retirerDuPortefeuille() {
        // The wallet holds 3 000 F; the dialog states a 1 000 F minimum.
        compte.soldePw = 3000
        ouvrir()
        cliquer("Retirer")
        attendre("Retirer mes gains de parrainage")
        attendre("Disponible : ${fcfa(3000)} · minimum ${fcfa(1000)}")
        // Sending with both fields empty is refused before any other check.
        compose.onNodeWithText("Envoyer").performClick()
        attendre("Remplis le montant et le numéro.")
        // The amount 500 F is read as 500, and the number loses its spaces (70 11 22 33 →
        // 70112233). Both fields are then filled, so the next send reaches the minimum check.
        champ("Montant").performTextInput("500 F")
        champ("Numéro qui reçoit").performTextInput("70 11 22 33")
        attendre("70112233")
        compose.onNodeWithText("Envoyer").performClick()
        attendre("Le retrait minimum est de 1 000 F.")
        champ("Montant").performTextReplacement("2000")
        // Choosing Moov Money selects the mode key moov_money, which is the value stored on the
        // withdrawal.
        compose.onNodeWithText("Moov Money").performClick()
        compose.onNodeWithText("Envoyer").performClick()
        attendre("Demande de retrait envoyée ✅")
        attendre("${fcfa(2000)} → Moov Money")
        // After the request the wallet shows 3 000 − 2 000 = 1 000 F and the dialog closes. The
        // single stored withdrawal carries mode moov_money.
        attendre(fcfa(1000))
        compose.onNodeWithText("Retirer mes gains de parrainage").assertDoesNotExist()
        assertEquals("moov_money", compte.retraitsPw.single().mode)
        assertEquals(1000, compte.soldePw)
    }

    @Test
    fun transfererVersLaRoulette() {
        compte.soldePw = 3000
        ouvrir()
        cliquer("Vers la roulette")
        attendre("Vers le portefeuille roulette")
        // An empty amount gives "Entre un montant.", and 5 000 F against a 3 000 F wallet gives
        // the insufficient-balance message quoting the current balance.
        compose.onNodeWithText("Valider").performClick()
        attendre("Entre un montant.")
        champ("Montant").performTextInput("5000")
        compose.onNodeWithText("Valider").performClick()
        attendre("Solde insuffisant : tu as 3 000 F.")
        champ("Montant").performTextReplacement("1200")
        compose.onNodeWithText("Valider").performClick()
        // 1 200 F moves across: the roulette wallet shows 1 200 F and the referral wallet 3 000 −
        // 1 200 = 1 800 F.
        attendre("Transfert effectué ✅ Solde roulette : ${fcfa(1200)}")
        attendre(fcfa(1800))
        assertEquals(1200, compte.soldeRoulette)
        assertEquals(1800, compte.soldePw)
    }

    /** Contrôles avant envoi des deux saisies : rien ne part tant que montant ou numéro ne vont pas. */
    @Test
    fun saisiesRefuseesAvantEnvoi() {
        // Dispatchers.Unconfined starts a launched coroutine in the caller's thread, so the
        // assertions right after invoke can see its effects.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Records every argument list the send lambdas receive; if it stays empty, nothing was
        // sent.
        val envois = mutableListOf<Any>()
        val erreur = mutableStateOf<String?>(null); val charge = mutableStateOf(false); var fermee = false
        // Builds the withdrawal click handler with fresh amount and number states, a send lambda
        // that logs its arguments and returns the refusal text Refusé, a close callback and the
        // mode moov_money, then fires it once.
        fun retrait(m: String, n: String) = RetraitPwEnvoiClick(scope, mutableStateOf(m), mutableStateOf(n), erreur, charge,
            { a, b, c -> envois.add(listOf(a, b, c)); "Refusé" }, { fermee = true }, mutableStateOf("moov_money")).invoke()
        // Both inputs are rejected before sending with the same message: a 7-digit number, and 3
        // 000 000 000, which is above Int.MAX_VALUE (2 147 483 647).
        retrait("1500", "7011223")          // numéro trop court
        retrait("3000000000", "70112233")   // hors des entiers
        assertEquals("Remplis le montant et le numéro.", erreur.value)
        assertEquals(emptyList<Any>(), envois)
        // With valid inputs the lambda receives the amount as an Int, the number and the mode. Its
        // returned text becomes the error, and charge goes back to false.
        retrait("1500", "70112233")
        assertEquals(listOf(listOf(1500, "70112233", "moov_money")), envois)
        assertEquals("Refusé" to false, erreur.value to charge.value)
        // Zero counts as no amount. With 700, the value reaches the lambda, whose null result
        // clears the error and closes the dialog.
        MontantDialogValidate(scope, mutableStateOf("0"), erreur, charge, { envois += it; null }, { fermee = true }).invoke()
        assertEquals("Entre un montant.", erreur.value)
        MontantDialogValidate(scope, mutableStateOf("700"), erreur, charge, { envois += it; null }, { fermee = true }).invoke()
        assertEquals(700, envois.last()); assertTrue(fermee); assertNull(erreur.value)
    }
}
