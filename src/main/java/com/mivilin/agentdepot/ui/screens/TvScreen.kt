/*
 * Shows a live TV screen that lists channels and plays a chosen one full screen. TvScreen keeps
 * all list state in remembered Compose state. Tab 0 draws home data fetched once, while tabs 1 and
 * 2 page through the channel endpoint via chargerListe, which writes its results back into the
 * same state holders it is handed. Picking a channel stores it in `lecture`, which swaps the whole
 * screen for LecteurTv; closing or Back clears it again. LecteurTv fetches a stream URL, feeds it
 * to an ExoPlayer and reports the outcome once per session through signaler.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.urlMedia
import com.mivilin.agentdepot.data.model.TvAccueil
import com.mivilin.agentdepot.data.model.TvChaine
import com.mivilin.agentdepot.data.model.TvLectureRequest
import com.mivilin.agentdepot.data.model.TvPays
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Chemin relatif du serveur -> URL absolue (racine du site, sans le suffixe "api/").
private fun media(p: String?) = urlMedia(p)

/**
 * Parses a UTC timestamp that has milliseconds and a literal Z. A null input becomes "", and any
 * other shape (for example one without milliseconds) throws on parse, so both fall back to an
 * empty string.
 */
private fun heureTv(iso: String?): String = try {
    val src = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
    // The output formatter sets no time zone, so it uses the device default: a 19:30 UTC kickoff
    // shows as 20:30 on a device at UTC+1.
    java.text.SimpleDateFormat("HH:mm", java.util.Locale.FRANCE).format(src.parse(iso ?: "")!!)
} catch (e: Exception) { "" }

/**
 * Holds every piece of list state for the screen. Because the remembers after the early return run
 * only while no channel plays, closing the player composes them afresh: tab 0 is selected again
 * and the home data reloads.
 */
@Composable
fun TvScreen() {
    // Chaîne en cours de lecture : non-null = plein écran lecteur, null = liste.
    val lecture = remember { mutableStateOf<TvChaine?>(null) }

    // Back is claimed only while a channel plays; otherwise the handler is disabled and the event
    // goes to the next handler.
    BackHandler(enabled = lecture.value != null) { lecture.value = null }

    if (lecture.value != null) {
        // Closing and Back both clear the same state, so the next recomposition shows the list
        // again.
        LecteurTv(chaine = lecture.value!!, onFermer = { lecture.value = null })
        return
    }

    // Used only for the "Charger plus" launches, which are tied to this composition.
    val scope = rememberCoroutineScope()
    // 0, 1 and 2 follow the chip order: 1 adds the sport filter, and only 2 passes a country.
    val onglet = remember { mutableIntStateOf(0) }
    val accueil = remember { mutableStateOf<TvAccueil?>(null) }
    val paysListe = remember { mutableStateOf<List<TvPays>>(emptyList()) }
    // Starts true so tab 0 does not claim "Programme indisponible" before the first fetch ends.
    // List loads share this flag.
    val charge = remember { mutableStateOf(true) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Liste / recherche
    val q = remember { mutableStateOf("") }
    val pays = remember { mutableStateOf<String?>(null) }
    val liste = remember { mutableStateOf<List<TvChaine>>(emptyList()) }
    // The server's count for the current filters; the "Charger plus" button compares it with the
    // loaded size.
    val total = remember { mutableIntStateOf(0) }
    // La page « Charger plus » en cours, annulée avant toute nouvelle liste.
    val chargePlus = remember { mutableStateOf<Job?>(null) }

    // Runs once per entry into the list. Each call swallows its own failure, so a failed country
    // list does not stop home data. A non-2xx home reply gives a null body and leaves accueil
    // null.
    LaunchedEffect(Unit) {
        try { accueil.value = RetrofitClient.api.tvAccueil().body() } catch (_: Exception) {}
        try { paysListe.value = RetrofitClient.api.tvPays().body() ?: emptyList() } catch (_: Exception) {}
        charge.value = false
    }

    // Each change of tab, query or country cancels the running effect and starts a new one. Typing
    // therefore restarts the 350 ms wait, and a blank query loads at once. Tab 0 uses the home
    // data instead. A "Charger plus" page still on its way is cancelled first, so it is not
    // appended to the new list.
    LaunchedEffect(onglet.intValue, q.value, pays.value) {
        if (onglet.intValue <= 0) return@LaunchedEffect
        if (q.value.isNotBlank()) delay(350) // anti-rebond : un appel après 350 ms d'inactivité
        chargePlus.value?.cancelAndJoin()
        // reset = true asks for offset 0 and replaces the list instead of appending.
        chargerListe(charge, onglet, q, pays, liste, total, erreur, reset = true)
    }

    Column(Modifier.fillMaxSize()) {
        Text("TV en direct", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 0.dp, bottom = 6.dp))

        // Onglets
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index of each label becomes the tab value, so reordering labels changes which
            // filters chargerListe sends.
            listOf("📺 Maintenant", "⚽ Sport", "🌍 Toutes les chaînes").forEachIndexed { i, label ->
                FilterChip(
                    selected = onglet.intValue == i, onClick = { onglet.intValue = i }, label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(containerColor = AD.surface2, labelColor = AD.text, selectedContainerColor = AD.orange, selectedLabelColor = androidx.compose.ui.graphics.Color(0xFF1A0E03)),
                )
            }
        }

        // weight(1f) keeps the tab row fixed; only the content below scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only chargerListe sets or clears this message, so after switching to tab 0 it stays
            // visible until a later list load succeeds.
            erreur.value?.let { Carte { Text(it, color = AD.red) } }

            // Tabs 1 and 2 share the search field; the text is cut to 40 characters, and each
            // keystroke restarts the list effect.
            if (onglet.intValue != 0) {
                // Recherche + filtre pays
                OutlinedTextField(value = q.value, onValueChange = { q.value = it.take(40) }, modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Chaîne" , color = AD.muted) }, shape = RoundedCornerShape(14.dp), colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = AD.orange, unfocusedBorderColor = AD.line))
                // Country chips only appear on tab 2, and the country filter applies only there.
                if (onglet.intValue == 2 && paysListe.value.isNotEmpty()) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = pays.value == null, onClick = { pays.value = null }, label = { Text("Tous les pays") }, colors = FilterChipDefaults.filterChipColors(containerColor = AD.surface2, labelColor = AD.text, selectedContainerColor = AD.orange, selectedLabelColor = androidx.compose.ui.graphics.Color(0xFF1A0E03)))
                        // Only the first 40 countries, in server order, get a chip.
                        paysListe.value.take(40).forEach { p ->
                            val sel = pays.value == p.nom
                            // Tapping the selected country again clears the filter, like "Tous les
                            // pays"; either change restarts the list effect.
                            FilterChip(selected = sel, onClick = { pays.value = if (pays.value == p.nom) null else p.nom }, label = { Text("${p.nom} (${p.n})") }, colors = FilterChipDefaults.filterChipColors(containerColor = AD.surface2, labelColor = AD.text, selectedContainerColor = AD.orange, selectedLabelColor = androidx.compose.ui.graphics.Color(0xFF1A0E03)))
                        }
                    }
                }
                // Shows 0 until the first page answers.
                Text("${total.intValue} chaîne(s)", color = AD.muted, fontSize = 12.sp)
                // Storing the channel makes the next recomposition return early into the player.
                liste.value.forEach { c -> LigneChaine(c) { lecture.value = c } }
                if (charge.value) Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator(color = AD.orange) }
                // With total 145: after one page 60 < 145 shows the button, after two 120 < 145
                // still shows it, after three 145 hides it. Hiding it while loading stops a second
                // tap from starting an overlapping page.
                if (!charge.value && liste.value.size < total.intValue) {
                    // The job is kept so the list effect can cancel it; reset = false uses the
                    // current list size as the offset.
                    OutlinedButton(onClick = { chargePlus.value = scope.launch { chargerListe(charge, onglet, q, pays, liste, total, erreur, reset = false) } }, modifier = Modifier.fillMaxWidth()) { Text("Charger plus", color = AD.orange) }
                }
            } else {
                // A local copy allows the null checks below to smart-cast.
                val a = accueil.value
                // No spinner is drawn on this tab, so the area stays blank while the first load
                // runs.
                if (a == null && !charge.value) Carte { Text("Programme indisponible.", color = AD.muted) }
                if (a != null) {
                    if (a.programme.isNotEmpty()) {
                        Text("Matchs à la télé", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                        a.programme.forEach { item ->
                            Carte {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(item.ligue ?: "", color = AD.muted, fontSize = 11.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                    // Live matches show a red badge with the minute (empty when
                                    // absent); the rest show the kickoff time, which is blank when
                                    // it cannot be parsed.
                                    Text(if (item.statut == "en_cours") "● EN DIRECT ${item.minute ?: ""}" else heureTv(item.debut), color = if (item.statut == "en_cours") AD.red else AD.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                Text("${item.domicile} - ${item.exterieur}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // ChoisirChaine fills the other fields with null and 1; the
                                    // player reads only id and nom.
                                    item.chaines.forEach { c -> Button(onClick = ChoisirChaine(c, lecture), colors = ButtonDefaults.buttonColors(containerColor = AD.orange, contentColor = androidx.compose.ui.graphics.Color(0xFF1A0E03))) { Text(c.nom) } }
                                }
                            }
                        }
                    }
                    Text("Chaînes de sport", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    // The sport section is always drawn once home data exists, with a placeholder
                    // card when it is empty.
                    if (a.sport.isEmpty()) Carte { Text("Aucune chaîne sport.", color = AD.muted) }
                    a.sport.forEach { c -> LigneChaine(c) { lecture.value = c } }
                    // The hint stands in for the match programme only while it has no entries.
                    if (a.programme.isEmpty()) {
                        Text("Le programme « quel match sur quelle chaîne » s'affiche ici dès qu'une chaîne est associée à une compétition.", color = AD.muted, fontSize = 11.sp)
                    }
                }
            }

            // Shown at the bottom of every tab.
            Text("Chaînes gratuites diffusées par leurs éditeurs. La disponibilité dépend de ton pays et de ta connexion : si une chaîne ne démarre pas, essaie-en une autre. Jeu d'argent réservé aux 18 ans et plus.", color = AD.muted, fontSize = 11.sp)
        }
    }
}

/**
 * Loads one page of up to 60 channels and updates the shared state in place. Tab, query and
 * country are read at call time, so a "Charger plus" page uses whatever filters are current when
 * it is tapped.
 */
internal suspend fun chargerListe(
    charge: androidx.compose.runtime.MutableState<Boolean>,
    onglet: androidx.compose.runtime.MutableIntState,
    q: androidx.compose.runtime.MutableState<String>,
    pays: androidx.compose.runtime.MutableState<String?>,
    liste: androidx.compose.runtime.MutableState<List<TvChaine>>,
    total: androidx.compose.runtime.MutableIntState,
    erreur: androidx.compose.runtime.MutableState<String?>,
    reset: Boolean,
) {
    // Set before the request so the spinner shows and the "Charger plus" button hides.
    charge.value = true
    try {
        // On tab 1 a country still chosen from tab 2 is not sent, though it stays selected.
        val r = RetrofitClient.api.tvChaines(
            if (onglet.intValue == 1) "sport" else null,
            q.value.ifBlank { null },
            pays.value.takeIf { onglet.intValue == 2 },
            60,
            if (reset) 0 else liste.value.size,
        )
        // A non-2xx reply or an empty body leaves the list and total unchanged and shows a
        // message.
        if (r.isSuccessful && r.body() != null) {
            val page = r.body()!!
            // Appending 60 new channels to 60 loaded ones gives 120.
            liste.value = if (reset) page.chaines else liste.value + page.chaines
            // Refreshed on each page, so the button condition follows the server's current count.
            total.intValue = page.total
            erreur.value = null
        } else erreur.value = "Chargement impossible."
    } catch (e: Exception) {
        // A cancelled load (tab, query or country changed) is no connection failure.
        if (e is CancellationException) throw e
        erreur.value = "Connexion impossible. Vérifie ton réseau."
    } finally {
        // The list effect joins a cancelled page before starting, so this reset runs before the
        // new load sets the flag again.
        charge.value = false
    }
}

/**
 * One tappable channel row: logo, name, subtitle and a live badge.
 */
@Composable
private fun LigneChaine(chaine: TvChaine, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(AD.surface).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(46.dp).clip(RoundedCornerShape(10.dp)).background(androidx.compose.ui.graphics.Color.White), Alignment.Center) {
            // When media gives null, an emoji stands in for the logo.
            val logo = media(chaine.logo)
            if (logo != null) AsyncImage(model = logo, contentDescription = chaine.nom, modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
            else Text("📺", fontSize = 22.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(chaine.nom, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Joins a non-blank group and "Sport" when the flag is 1, e.g. "Info · Sport"; with
            // neither, the line is empty.
            val sousTitre = listOfNotNull(chaine.groupe?.takeIf { it.isNotBlank() }, if (chaine.sport == 1) "Sport" else null).joinToString(" · ")
            Text(sousTitre, color = AD.muted, fontSize = 11.sp, maxLines = 1)
        }
        // The live badge appears only when the flag is exactly 1.
        if (chaine.direct == 1) Text("● DIRECT", color = AD.red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("▶", color = AD.orange, fontSize = 20.sp)
    }
}

/** Lecteur plein écran (Media3/ExoPlayer) — boutons Fermer + rotation + signalement. */
@Composable
fun LecteurTv(chaine: TvChaine, onFermer: () -> Unit) {
    // The cast is null when the context is no Activity, and the orientation changes are then
    // skipped.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val activity = ctx as? android.app.Activity
    // Lives as long as the player screen and carries signaler's report.
    val scope = rememberCoroutineScope()

    val url = remember { mutableStateOf<String?>(null) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Set on the first READY state; drives the spinner, the watchdog and the idle check.
    val pret = remember { mutableStateOf(false) }
    val paysage = remember { mutableStateOf(false) }
    // A new player screen gets a fresh flag, so each session reports at most once.
    val signale = remember { mutableStateOf(false) }

    // One player per player screen; it is released when the screen leaves composition.
    val player = remember { ExoPlayer.Builder(ctx).build() }

    // Récupère l'URL du flux
    LaunchedEffect(chaine.id) {
        try {
            // A null body (for example a non-2xx reply) means the channel is gone. A URL restarts
            // the playback effect below.
            val f = RetrofitClient.api.tvFlux(chaine.id).body()
            if (f != null) url.value = f.url else erreur.value = "Cette chaîne n'est plus disponible."
        } catch (e: Exception) {
            erreur.value = "Connexion impossible. Vérifie ton réseau."
        }
    }

    // Lance la lecture + watchdog de démarrage (25 s)
    LaunchedEffect(url.value) {
        // Nothing plays until the URL arrives; the effect runs again when it does.
        val u = url.value ?: return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(u))
        player.prepare()
        player.playWhenReady = true
        // Leaving the screen cancels this wait, so the timeout check never runs after closing.
        delay(25_000)
        // Skipped once READY was reached or another error was already shown, so an earlier message
        // is not overwritten.
        if (!pret.value && erreur.value == null) {
            erreur.value = "Cette chaîne met trop de temps à démarrer."
            signaler(scope, signale, chaine, ok = false)
        }
    }

    // Keyed on a player that never changes, so the listener is added once and removed only on
    // leaving.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // READY clears an earlier message, such as the watchdog's, and reports success
                // unless a failure was already sent.
                if (state == Player.STATE_READY) { pret.value = true; erreur.value = null; signaler(scope, signale, chaine, ok = true) }
                else if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) { if (!pret.value && erreur.value == null) { erreur.value = "Cette chaîne ne s'affiche pas."; signaler(scope, signale, chaine, ok = false) } }
            }
            // Any player error shows the message, even after READY, and reports failure unless a
            // report was already sent.
            override fun onPlayerError(error: PlaybackException) {
                erreur.value = "Cette chaîne ne s'affiche pas."
                signaler(scope, signale, chaine, ok = false)
            }
        }
        player.addListener(listener)
        onDispose {
            // Putting orientation back keeps the rest of the app from staying locked in landscape.
            player.removeListener(listener); player.release()
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    Column(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black)) {
        // Barre haute
        Row(Modifier.fillMaxWidth().background(AD.surface).padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onFermer) { Text("✕ Fermer", color = AD.orange) }
            Text(chaine.nom, Modifier.weight(1f), color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Switches between sensor landscape and the unspecified default, which lets the system
            // choose again.
            TextButton(onClick = { paysage.value = !paysage.value; activity?.requestedOrientation = if (paysage.value) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }) {
                Text(if (paysage.value) "↙ Réduire" else "⛶ Plein écran", color = AD.orange)
            }
        }

        // Vidéo
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The factory runs once and binds the remembered player to the view.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c -> PlayerView(c).apply { this.player = player; useController = true; keepScreenOn = true } },
            )
            // The spinner shows only while neither READY nor an error has come.
            if (!pret.value && erreur.value == null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = AD.orange)
                    Spacer(Modifier.height(10.dp))
                    Text("Connexion à la chaîne…", color = androidx.compose.ui.graphics.Color.White, fontSize = 13.sp)
                }
            }
            // The error panel lies over the video, and its button returns to the list like Fermer.
            erreur.value?.let {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📡", fontSize = 40.sp)
                    Text(it, color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = onFermer, colors = ButtonDefaults.buttonColors(containerColor = AD.orange, contentColor = androidx.compose.ui.graphics.Color(0xFF1A0E03))) { Text("Choisir une autre chaîne", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/**
 * Sends at most one play report per flag. The flag is set before launching, so a second call made
 * before the request ends is skipped. Network failures are ignored.
 */
internal fun signaler(scope: kotlinx.coroutines.CoroutineScope, signale: androidx.compose.runtime.MutableState<Boolean>, chaine: TvChaine, ok: Boolean) {
    if (signale.value) return // un signal par session de lecture
    signale.value = true
    scope.launch { try { RetrofitClient.api.tvLecture(TvLectureRequest(chaine.id, ok)) } catch (_: Exception) {} }
}
