/*
 * Hosts the signed-in app: one remembered tab value decides which screen fills the Scaffold. Child
 * screens, the bottom bar, the voice buttons and the back handler change the view only by
 * reassigning that value through callbacks. On first composition it asks for phone, SMS and
 * notification permissions and fetches the remote configuration, which it then passes to the home,
 * deposit and withdrawal screens. Sub-pages kept out of the bottom bar are opened from other
 * screens, and back presses climb from them to their parent tab.
 */
package com.mivilin.agentdepot.ui.screens

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.ConfigResponse
import com.mivilin.agentdepot.ui.theme.AD

/** Conteneur principal post-connexion : routage des onglets + barre vocale. */
@Composable
fun HomeHost(session: SessionManager, onDeconnexion: () -> Unit) {
    // Survives recomposition but is reset to ACCUEIL whenever HomeHost leaves and re-enters the
    // composition.
    var onglet by remember { mutableStateOf(Onglet.ACCUEIL) }
    // Stays null until the fetch succeeds, and stays null if it fails, so every screen given it
    // receives a nullable value.
    var config by remember { mutableStateOf<ConfigResponse?>(null) }

    // Retour hiérarchique
    BackHandler(enabled = onglet != Onglet.ACCUEIL) {
        // Example: from COMPTE a back press goes to PLUS, and a second one goes to ACCUEIL, where
        // the handler is disabled and back falls through to the system.
        onglet = when (onglet) {
            Onglet.RETRAIT, Onglet.COMPTE, Onglet.LONAB, Onglet.PARRAINAGE -> Onglet.PLUS
            // RECHARGE returns to ROULETTE because RouletteScreen is the screen that opens it.
            Onglet.RECHARGE                                                 -> Onglet.ROULETTE
            else                                                             -> Onglet.ACCUEIL
        }
    }

    // Permissions dangereuses (lancement automatique au 1er affichage)
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    // Demande les permissions puis charge la config (aide comprise).
    LaunchedEffect(Unit) {
        // launch does not wait for the user's answer, so the config request below starts while the
        // permission dialog may still be showing.
        permLauncher.launch(
            arrayOf(
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        )
        // Any exception is swallowed and leaves config null; a null body also leaves it null.
        try { config = RetrofitClient.api.config().body() } catch (_: Exception) {}
        // Help settings are passed on only when both the config and its aide field are non-null.
        config?.aide?.let { AideCfg.maj(it) }
    }

    Scaffold(
        containerColor = AD.bg,
        bottomBar = {
            NavigationBar(containerColor = AD.surface) {
                // Picking a bar item jumps straight to that tab, whatever sub-page is open.
                BarreNavigation(onglet) { onglet = it }
            }
        },
        floatingActionButton = { BoutonsVocaux(onglet) { onglet = it } },
    ) { contenu ->
        Box(Modifier.padding(contenu)) {
            // DEPOT and RECHARGE share DepositScreen, and COUPONS and COMMUNAUTE share
            // PronosScreen, differing only in their arguments.
            when (onglet) {
                // The last callback turns a tab name into an Onglet with valueOf, which throws
                // IllegalArgumentException if the string matches no constant.
                Onglet.ACCUEIL     -> AccueilScreen(
                    config,
                    session,
                    { onglet = Onglet.DEPOT },
                    { onglet = Onglet.RETRAIT },
                    { onglet = Onglet.COUPONS },
                    { onglet = Onglet.valueOf(it) },
                )
                Onglet.DEPOT       -> DepositScreen(session, config) { onglet = Onglet.ACCUEIL }
                Onglet.RETRAIT     -> WithdrawScreen(session, config)
                Onglet.ROULETTE    -> RouletteScreen { onglet = Onglet.RECHARGE }
                // The extra true argument sets this use apart from the DEPOT tab, and its callback
                // returns to ROULETTE instead of ACCUEIL.
                Onglet.RECHARGE    -> DepositScreen(session, config, true) { onglet = Onglet.ROULETTE }
                Onglet.PLUS        -> PlusScreen(
                    { onglet = Onglet.RETRAIT },
                    { onglet = Onglet.LONAB },
                    { onglet = Onglet.COMPTE },
                    { onglet = Onglet.PARRAINAGE },
                )
                Onglet.LONAB       -> LonabScreen()
                Onglet.PARRAINAGE  -> ParrainageScreen()
                Onglet.TV          -> TvScreen()
                // The help screen can switch to any tab by handing back an Onglet.
                Onglet.AIDE        -> AideScreen { onglet = it }
                // Same screen as COUPONS, but called with the argument 3.
                Onglet.COMMUNAUTE  -> PronosScreen(3)
                Onglet.COUPONS     -> PronosScreen()
                Onglet.COMPTE      -> ProfilScreen(session, onDeconnexion)
            }
        }
    }
}

/** Barre du bas : les onglets visibles (les sous-pages restent hors de la barre). */
@Composable
fun RowScope.BarreNavigation(onglet: Onglet, onSelect: (Onglet) -> Unit) {
    // Items follow the enum's declaration order and skip constants whose visible flag is false.
    // The function is a RowScope extension because NavigationBarItem must be placed inside
    // NavigationBar's row.
    Onglet.entries.filter { it.visible }.forEach { o ->
        NavigationBarItem(
            selected = onglet == o,
            onClick = { onSelect(o) },
            icon = { Icon(o.icone, contentDescription = null) },
            label = { Text(o.libelle) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = AD.orange, selectedTextColor = AD.orange,
                unselectedIconColor = AD.muted, unselectedTextColor = AD.muted, indicatorColor = AD.surface2,
            ),
        )
    }
}
