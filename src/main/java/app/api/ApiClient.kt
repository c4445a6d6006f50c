/*
 * Builds one Retrofit-backed ApiService over an OkHttp client with 30-second timeouts and Gson
 * conversion, and keeps it in shared state that the service getter reads.
 */
package app.api

import android.content.Context
import com.sydatro.app.data.api.ApiService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Centralized Retrofit client — single source of truth for the API base URL.
 * Must be initialized with [init] before [service] is used.
 */
object ApiClient {

    private var retrofit: Retrofit? = null
    private var apiService: ApiService? = null

    /**
     * Each init call replaces the held service with a newly built one.
     */
    val service: ApiService
        get() = apiService ?: throw IllegalStateException("ApiClient.init(context) must be called before getService()")

    fun init(context: Context) {
        val logging = HttpLoggingInterceptor().apply {
            // At this level the interceptor logs nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()

        // The base URL comes from the api.base.url system property, or the built-in default when
        // that property is unset.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url", "https://app-backend.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit!!.create(ApiService::class.java)
    }

    /**
     * For token "abc" this yields "Bearer abc".
     */
    fun buildAuthHeader(token: String): String = "Bearer $token"
}
