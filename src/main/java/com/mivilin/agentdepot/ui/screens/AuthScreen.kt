/*
 * Phone-and-password login and registration screen, where two tabs switch one shared set of fields
 * between the two modes. A tap on the button first checks the input locally, then launches a
 * coroutine that calls either the login or the register endpoint. A response carrying a token sets
 * that token on RetrofitClient, saves the session through SessionManager and then calls onSuccess.
 * A failed response maps its server error code to a French message, and any exception shows a
 * network message. The charge flag disables the button while a request is running and is cleared
 * in every outcome.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.R
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.LoginRequest
import com.mivilin.agentdepot.data.model.RegisterRequest
import com.mivilin.agentdepot.ui.components.ChampTexte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.components.StadiumBackdrop
import com.mivilin.agentdepot.ui.theme.AD

import kotlinx.coroutines.launch

/**
 * Connexion / inscription par numéro de téléphone + mot de passe.
 * Le token + l'état "a déposé une fois" sont mémorisés.
 */
@Composable
fun AuthScreen(session: SessionManager, onSuccess: () -> Unit) {
    // false means login mode and true means registration; switching tabs keeps the typed phone,
    // password, checkbox and referral code, and only clears erreur.
    var inscription by remember { mutableStateOf(false) }
    // Starts empty each time the screen enters composition, because remember keeps the value only
    // across recompositions.
    var tel by remember { mutableStateOf("") }                 // JAMAIS pré-rempli
    var mdp by remember { mutableStateOf("") }
    var voir by remember { mutableStateOf(false) }
    var majeur by remember { mutableStateOf(false) }
    var codeParrain by remember { mutableStateOf("") }
    // While true, the button shows "Patiente…" and is inactive, which blocks a second request from
    // being launched.
    var charge by remember { mutableStateOf(false) }
    // A null value hides the error line; each tab switch and each valid submit resets it to null.
    var erreur by remember { mutableStateOf<String?>(null) }
    // Tied to this composable, so a request still running is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // The whole page scrolls, including the 260dp header, so the lower fields and the button stay
    // reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // En-tête stade
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp)),
        ) {
            // matchParentSize fills the Box without taking part in its measurement, so the header
            // height stays fixed by the 260dp modifier.
            StadiumBackdrop(Modifier.matchParentSize())
            // Badge, logo and texts stack from the bottom-left corner of the header, on top of the
            // backdrop drawn before them.
            Column(modifier = Modifier.align(Alignment.BottomStart).padding(24.dp)) {
                Box(
                    modifier = Modifier.size(52.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(Brush.linearGradient(listOf(AD.orange, AD.gold))),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("AD", color = Color(0xFF1A0E03), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.height(14.dp))
                // Logo Goal Express
                Image(
                    painter = painterResource(R.drawable.logo_app),
                    contentDescription = "Goal Express",
                    modifier = Modifier.size(88.dp),
                )
                Text("Goal Express", color = Color.White, style = MaterialTheme.typography.headlineLarge)
                Text(
                    "Dépose et retire sur tes bookmakers, par Orange Money.",
                    color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp,
                )
            }
        }

        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Onglets connexion / inscription
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(AD.surface)
                    .padding(4.dp),
            ) {
                // Each pair is the mode value and its tab label. The tab whose mode equals
                // inscription is highlighted, and tapping a tab also clears erreur so that a
                // message from one mode is not shown in the other.
                listOf(false to "Connexion", true to "Inscription").forEach { (mode, label) ->
                    Box(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(11.dp))
                            .background(if (inscription == mode) AD.orange else Color.Transparent)
                            .clickable { inscription = mode; erreur = null }
                            .padding(vertical = 11.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label,
                            color = if (inscription == mode) Color(0xFF1A0E03) else AD.muted,
                            fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Champ téléphone
            ChampTexte(
                tel, { tel = it.filter { c -> c.isDigit() || c == '+' } },
                "Numéro de téléphone",
                clavier = KeyboardType.Phone,
            )

            // Champ mot de passe (avec œil)
            OutlinedTextField(
                value = mdp, onValueChange = { mdp = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Mot de passe") },
                visualTransformation = if (voir) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { voir = !voir }) {
                        // The icon shows the action the tap will take: VisibilityOff while the
                        // password is shown in clear, Visibility while it is masked by
                        // PasswordVisualTransformation.
                        Icon(
                            imageVector = if (voir) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = null, tint = AD.muted,
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AD.orange, unfocusedBorderColor = AD.line,
                    focusedContainerColor = AD.surface, unfocusedContainerColor = AD.surface,
                    focusedLabelColor = AD.orange,
                ),
            )

            // Aide mot de passe à l'inscription
            if (inscription) {
                // The 6-character minimum is only stated here and is not checked locally; a short
                // password comes back from the server as mot_de_passe_trop_court.
                Text(
                    "Un numéro de téléphone = un seul compte. Minimum 6 caractères pour le mot de passe.",
                    color = AD.muted, fontSize = 12.sp,
                )
            }

            // Parrainage (optionnel)
            if (inscription) {
                // Input is uppercased, stripped of anything that is not a letter or digit, then
                // cut to 8 characters; for example "ab-12 cd" becomes "AB12CD".
                ChampTexte(codeParrain, { codeParrain = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(8) },
                    "Code de parrainage (facultatif)")
            }

            // Déclaration +18 (obligatoire à l'inscription)
            if (inscription) {
                // The whole row toggles majeur as well as the checkbox, so a tap on the text also
                // ticks it.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp)).background(AD.surface)
                        .clickable { majeur = !majeur }.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = majeur, onCheckedChange = { majeur = it },
                        colors = CheckboxDefaults.colors(checkedColor = AD.orange))
                    Text("Je déclare avoir 18 ans ou plus. Les paris et jeux d'argent sont interdits aux mineurs.",
                        fontSize = 13.sp)
                }
            }

            // Shown just above the button, and only when a local check or a request has set a
            // message.
            erreur?.let { Text(it, color = AD.red, fontSize = 13.sp) }

            GrosBouton(
                texte = when {
                    // charge is tested first, so the waiting label replaces the mode label while a
                    // request runs.
                    charge -> "Patiente…"
                    inscription -> "Créer mon compte"
                    else -> "Me connecter"
                },
                actif = !charge,
                onClick = {
                    if (tel.length < 8 || mdp.isBlank()) {
                        // The phone field keeps only digits and '+', so the length counts just
                        // those characters; "+2250701" is 8 long and passes, while "0701234" is 7
                        // long and is rejected before any network call.
                        erreur = "Entre ton numéro et ton mot de passe."; return@GrosBouton
                    }
                    if (inscription && !majeur) {
                        // The age declaration is required only in registration mode; login never
                        // reads majeur.
                        erreur = "Tu dois déclarer avoir 18 ans ou plus pour créer un compte."
                        return@GrosBouton
                    }
                    charge = true; erreur = null
                    scope.launch {
                        try {
                            // The api instance is read on each submit rather than captured when
                            // the screen is composed.
                            val api = RetrofitClient.api
                            val resp = if (inscription)
                                // A blank referral code is sent as null rather than as an empty
                                // string; majeur is always true here because of the check above.
                                api.register(RegisterRequest(tel, mdp, majeur, codeParrain.ifBlank { null }))
                            else
                                api.login(LoginRequest(tel, mdp))
                            val body = resp.body()
                            // An HTTP success whose body is missing or has no token is treated as
                            // a failure, the same as a non-2xx status.
                            if (!resp.isSuccessful || body?.token == null) {
                                // A null result, or an error code not listed below, falls through
                                // to the generic "Une erreur est survenue" message.
                                val e = erreurApi(resp)
                                erreur = when (e?.error) {
                                    "compte_introuvable" -> "Aucun compte avec ce numéro. Inscris-toi."
                                    "compte_deja_existant" -> "Ce numéro a déjà un compte. Connecte-toi."
                                    "mot_de_passe_trop_court" -> "Mot de passe trop court (6 caractères minimum)."
                                    "mot_de_passe_incorrect" -> "Mot de passe incorrect."
                                    "majeur_requis" -> "Tu dois déclarer avoir 18 ans ou plus."
                                    "telephone_invalide" -> "Numéro de téléphone invalide."
                                    "trop_de_tentatives" -> "Trop de tentatives. Réessaie dans quelques minutes."
                                    "compte_bloque" -> "Ce compte est suspendu."
                                    else -> "Une erreur est survenue. Réessaie."
                                }
                            } else {
                                // Connecté : on mémorise la session
                                RetrofitClient.token = body.token
                                // The token is set on RetrofitClient before the session is saved
                                // and before onSuccess runs. A missing a_deja_depose is stored as
                                // false.
                                session.sauvegarder(body.token, tel, body.a_deja_depose ?: false)
                                onSuccess()
                            }
                        } catch (e: Exception) {
                            // Any exception thrown by the call or while reading the response ends
                            // here with the same network message.
                            erreur = "Connexion impossible. Vérifie ton réseau."
                        } finally {
                            // Runs after success, failure and exception alike, re-enabling the
                            // button even if onSuccess has already moved away from this screen.
                            charge = false
                        }
                    }
                },
            )
        }
    }
}
