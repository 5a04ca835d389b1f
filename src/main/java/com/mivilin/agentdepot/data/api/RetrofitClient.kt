package com.mivilin.agentdepot.data.api

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.mivilin.agentdepot.BuildConfig
import com.mivilin.agentdepot.data.model.ApiError
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Client HTTP partagé : jeton de session, déconnexion sur 401, URL du serveur. */
object RetrofitClient {
    /** Jeton Bearer de la session (null = non connecté). */
    @Volatile var token: String? = null

    /** Appelé (sur le fil principal) quand le serveur répond 401 à une requête authentifiée. */
    @Volatile var surNonAutorise: (() -> Unit)? = null

    /** URL de base : la propriété système "agentdepot.api" la remplace (serveur local, tests). */
    val baseUrl: String get() = System.getProperty("agentdepot.api") ?: BuildConfig.API_BASE_URL

    val api: ApiService by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val jeton = token
            val requete = chain.request().newBuilder()
                .apply { if (jeton != null) header("Authorization", "Bearer $jeton") }.build()
            chain.proceed(requete).also { rep ->
                if (rep.code == 401 && jeton != null) surNonAutorise?.let { Handler(Looper.getMainLooper()).post(it) }
            }
        }.build()
        Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
    }
}

/** Corps d'erreur {"error", "message"} d'une réponse non 2xx (null s'il est absent ou illisible). */
fun erreurApi(r: Response<*>): ApiError? =
    try { Gson().fromJson(r.errorBody()?.string(), ApiError::class.java) } catch (e: Exception) { null }

@JvmName("erreurApiDe")
fun Response<*>.erreurApi(): ApiError? = erreurApi(this)

/** Chemin relatif d'un média du serveur -> URL absolue (racine du site, sans le suffixe "api/"). */
fun urlMedia(path: String?): String? = path?.takeIf { it.isNotBlank() }?.let {
    if (it.startsWith("http")) it else RetrofitClient.baseUrl.removeSuffix("api/").removeSuffix("/") + it
}
