package com.mivilin.agentdepot.data.api

import com.mivilin.agentdepot.data.model.ActiveDepositResponse
import com.mivilin.agentdepot.data.model.ActiverResponse
import com.mivilin.agentdepot.data.model.AckRequest
import com.mivilin.agentdepot.data.model.AppVersion
import com.mivilin.agentdepot.data.model.AssistantRequest
import com.mivilin.agentdepot.data.model.AssistantResponse
import com.mivilin.agentdepot.data.model.AuthResponse
import com.mivilin.agentdepot.data.model.BetRequest
import com.mivilin.agentdepot.data.model.BetResponse
import com.mivilin.agentdepot.data.model.CancelResponse
import com.mivilin.agentdepot.data.model.CleRequest
import com.mivilin.agentdepot.data.model.ConfigResponse
import com.mivilin.agentdepot.data.model.Coupon
import com.mivilin.agentdepot.data.model.DepositItem
import com.mivilin.agentdepot.data.model.DepositRequest
import com.mivilin.agentdepot.data.model.DepositResponse
import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.data.model.DetailTour
import com.mivilin.agentdepot.data.model.EnveloppeRecue
import com.mivilin.agentdepot.data.model.EnvoiRequest
import com.mivilin.agentdepot.data.model.EnvoiResponse
import com.mivilin.agentdepot.data.model.IaCouponsResponse
import com.mivilin.agentdepot.data.model.IaMatchResponse
import com.mivilin.agentdepot.data.model.LierRequest
import com.mivilin.agentdepot.data.model.LoginRequest
import com.mivilin.agentdepot.data.model.LonabAujourdhui
import com.mivilin.agentdepot.data.model.MajeurRequest
import com.mivilin.agentdepot.data.model.MatchsAccueil
import com.mivilin.agentdepot.data.model.MeResponse
import com.mivilin.agentdepot.data.model.MembreChat
import com.mivilin.agentdepot.data.model.MontantRequest
import com.mivilin.agentdepot.data.model.OkEmpreinte
import com.mivilin.agentdepot.data.model.OkResponse
import com.mivilin.agentdepot.data.model.ParrainageVue
import com.mivilin.agentdepot.data.model.PwResponse
import com.mivilin.agentdepot.data.model.RegisterRequest
import com.mivilin.agentdepot.data.model.RetraitPwRequest
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.SalonsResponse
import com.mivilin.agentdepot.data.model.SignalerRequest
import com.mivilin.agentdepot.data.model.SmsRequest
import com.mivilin.agentdepot.data.model.SmsResponse
import com.mivilin.agentdepot.data.model.TvAccueil
import com.mivilin.agentdepot.data.model.TvChaines
import com.mivilin.agentdepot.data.model.TvFlux
import com.mivilin.agentdepot.data.model.TvLectureRequest
import com.mivilin.agentdepot.data.model.TvPays
import com.mivilin.agentdepot.data.model.VerifyResponse
import com.mivilin.agentdepot.data.model.WaStatut
import com.mivilin.agentdepot.data.model.WalletResponse
import com.mivilin.agentdepot.data.model.WithdrawItem
import com.mivilin.agentdepot.data.model.WithdrawRequest
import com.mivilin.agentdepot.data.model.WithdrawResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/** Points d'accès du serveur (chemins relatifs à l'URL de base, jeton Bearer ajouté par RetrofitClient). */
interface ApiService {

    // — Compte —
    @POST("auth/login") suspend fun login(@Body r: LoginRequest): Response<AuthResponse>
    @POST("auth/register") suspend fun register(@Body r: RegisterRequest): Response<AuthResponse>
    @GET("me") suspend fun me(): Response<MeResponse>
    @POST("me/majeur") suspend fun majeur(@Body r: MajeurRequest): Response<OkResponse>
    @GET("me/whatsapp") suspend fun whatsappStatut(): Response<WaStatut>
    @GET("app/version") suspend fun appVersion(): Response<AppVersion>
    @GET("config") suspend fun config(): Response<ConfigResponse>

    // — Dépôts / retraits —
    @GET("bookmakers/{code}/verifier/{id}")
    suspend fun verifier(@Path("code") bookmaker: String, @Path("id") idJoueur: String): Response<VerifyResponse>
    @POST("depots") suspend fun demanderDepot(@Body r: DepositRequest): Response<DepositResponse>
    @GET("depots") suspend fun depots(): Response<List<DepositItem>>
    @GET("depots/actif") suspend fun depotActif(): Response<ActiveDepositResponse>
    @GET("depots/{id}") suspend fun statutDepot(@Path("id") id: Int): Response<DepositStatus>
    @POST("depots/{id}/sms") suspend fun envoyerSms(@Path("id") id: Int, @Body r: SmsRequest): Response<SmsResponse>
    @POST("depots/{id}/annuler")
    suspend fun annulerDepot(@Path("id") id: Int, @Body r: Map<String, String> = emptyMap()): Response<CancelResponse>
    @POST("retraits") suspend fun demanderRetrait(@Body r: WithdrawRequest): Response<WithdrawResponse>
    @GET("retraits") suspend fun retraits(): Response<List<WithdrawItem>>

    // — Roulette —
    @GET("roulette") suspend fun roulette(): Response<RouletteEtat>
    @POST("roulette/miser") suspend fun miser(@Body r: BetRequest): Response<BetResponse>
    @GET("roulette/wallet") suspend fun wallet(): Response<WalletResponse>
    @GET("roulette/tours/{id}") suspend fun detailTour(@Path("id") id: Int): Response<DetailTour>

    // — Parrainage —
    @GET("parrainage") suspend fun parrainage(): Response<ParrainageVue>
    @POST("parrainage/activer") suspend fun parrainageActiver(): Response<ActiverResponse>
    @POST("parrainage/lier") suspend fun parrainageLier(@Body r: LierRequest): Response<OkResponse>
    @POST("parrainage/retrait") suspend fun parrainageRetrait(@Body r: RetraitPwRequest): Response<PwResponse>
    @POST("parrainage/transfert") suspend fun parrainageTransfert(@Body r: MontantRequest): Response<PwResponse>

    // — Pronos —
    @GET("coupons") suspend fun coupons(@Query("categorie") categorie: String? = null): Response<List<Coupon>>
    @GET("matchs/accueil") suspend fun matchsAccueil(): Response<MatchsAccueil>
    @GET("ia/matchs/{id}") suspend fun iaMatch(@Path("id") id: String): Response<IaMatchResponse>
    @GET("ia/coupons") suspend fun iaCoupons(): Response<IaCouponsResponse>

    // — Communauté (messages chiffrés de bout en bout) —
    @GET("chat/salons") suspend fun chatSalons(): Response<SalonsResponse>
    @POST("chat/salons/{id}/rejoindre") suspend fun chatRejoindre(@Path("id") salon: String): Response<OkResponse>
    @GET("chat/salons/{id}/membres") suspend fun chatMembres(@Path("id") salon: String): Response<List<MembreChat>>
    @POST("chat/cle") suspend fun chatCle(@Body r: CleRequest): Response<OkEmpreinte>
    @POST("chat/envoyer") suspend fun chatEnvoyer(@Body r: EnvoiRequest): Response<EnvoiResponse>
    @GET("chat/recevoir") suspend fun chatRecevoir(@Query("depuis") depuis: Int): Response<List<EnveloppeRecue>>
    @POST("chat/ack") suspend fun chatAck(@Body r: AckRequest): Response<OkResponse>
    @POST("chat/signaler") suspend fun chatSignaler(@Body r: SignalerRequest): Response<OkResponse>

    // — TV —
    @GET("tv/accueil") suspend fun tvAccueil(): Response<TvAccueil>
    @GET("tv/pays") suspend fun tvPays(): Response<List<TvPays>>
    @GET("tv/chaines")
    suspend fun tvChaines(
        @Query("cat") cat: String?, @Query("q") q: String?, @Query("pays") pays: String?,
        @Query("limit") limit: Int, @Query("offset") offset: Int,
    ): Response<TvChaines>
    @GET("tv/chaines/{id}/flux") suspend fun tvFlux(@Path("id") id: Int): Response<TvFlux>
    @POST("tv/lecture") suspend fun tvLecture(@Body r: TvLectureRequest): Response<OkResponse>

    // — LONAB, assistant —
    @GET("lonab") suspend fun lonab(): Response<LonabAujourdhui>
    @Streaming @GET("lonab/{id}/pdf") suspend fun lonabPdf(@Path("id") id: Int): Response<ResponseBody>
    @POST("assistant") suspend fun assistant(@Body r: AssistantRequest): Response<AssistantResponse>
}
