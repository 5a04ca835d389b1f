/*
 * Routes spoken text to an app command. The input is normalized, then checked against a question
 * pattern, then against the ordered rules, where the first match wins. Text that matches nothing
 * becomes a question carrying the original, unnormalized text.
 */
package com.mivilin.agentdepot.ui.screens

import java.text.Normalizer
import java.util.Locale

object RouteurVocal {
	/**
	 * Order matters because the first matching regex wins, so "aide pour un retrait" opens
	 * RETRAIT, not AIDE. All but the first and last patterns lack a trailing \b, so they also
	 * match word prefixes such as "retirer".
	 */
	private val regles: List<Pair<Regex, Commande>> = listOf(
		(Regex("\\b(ecoute|lis|explique|explication|comment ca marche)\\b") to Commande.Ecouter),
		(Regex("\\b(retir|retrait|sortir)") to Commande.Aller(Onglet.RETRAIT, "D'accord, on va faire un retrait. Choisis ton bookmaker, ton identifiant, puis le montant.")),
		(Regex("\\b(depos|recharg|mettre de l argent|crediter)") to Commande.Aller(Onglet.DEPOT, "D'accord, on va faire un dépôt. Choisis ton bookmaker, entre ton identifiant, puis le montant. Je compose le code pour toi.")),
		(Regex("\\b(roulette|couleur|tirage)") to Commande.Aller(Onglet.ROULETTE, "Voici la roulette. Un tirage a lieu toutes les deux minutes.")),
		(Regex("\\b(tele|television|regarder|direct|streaming|chaine)") to Commande.Aller(Onglet.TV, "Voici la télévision en direct. Touche une chaîne pour la regarder.")),
		(Regex("\\b(pronostic|prono|coupon|match|foot)") to Commande.Aller(Onglet.COUPONS, "Voici les matchs et les coupons du jour.")),
		(Regex("\\b(lonab|journal|course|pmu)") to Commande.Aller(Onglet.LONAB, "Voici les documents de la LONAB.")),
		(Regex("\\b(parrain|inviter|ami|amis)") to Commande.Aller(Onglet.PARRAINAGE, "Voici le parrainage. Partage ton code avec tes amis.")),
		(Regex("\\b(communaute|discuter|discussion|groupe)") to Commande.Aller(Onglet.COMMUNAUTE, "Voici la communauté.")),
		(Regex("\\b(compte|profil|sim|verifier mon numero)") to Commande.Aller(Onglet.COMPTE, "Voici ton compte.")),
		(Regex("\\b(aide|probleme|pas recu|pas arrive|n arrive pas|bloque|sms)") to Commande.Aller(Onglet.AIDE, "Voici le centre d'aide. Touche ton problème.")),
		(Regex("\\b(accueil|menu|retour)\\b") to Commande.Aller(Onglet.ACCUEIL, "Retour à l'accueil.")),
	)

	/**
	 * For example, "Dépôt, SVP!" becomes "depot svp". Apostrophes turn into spaces, which is why
	 * the rules contain phrases such as "mettre de l argent".
	 */
	private fun norm(s: String): String = s.lowercase(Locale.FRANCE)
				.let { Normalizer.normalize(it, Normalizer.Form.NFD) }
				.replace(Regex("\\p{Mn}+"), "")
				.replace(Regex("[^a-z0-9 ]"), " ")
				.replace(Regex("\\s+"), " ")
				.trim()

	fun interpreter(texte: String): Commande {
		val t = norm(texte)
		// Checked before the rules, so "annuler mon retrait" becomes a question instead of opening
		// RETRAIT.
		if (Regex("\\b(solde|statut|mon depot|annul)").containsMatchIn(t)) {
			return Commande.Question(texte)
		}
		for (r in regles) {
			if (r.first.containsMatchIn(t)) {
				return r.second
			}
		}
		return Commande.Question(texte)
	}
}
