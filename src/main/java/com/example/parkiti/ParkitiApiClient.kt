/*
 * Supplies one lazily built Retrofit implementation of ParkitiApi over a shared OkHttp client, and
 * every call passes through that client's interceptor. The interceptor adds Connection: close.
 * Together with an idle pool of zero connections and HTTP/1.1 only, this makes each request open a
 * new connection. executeWithRetry retries network failures, while HTTP error statuses pass
 * straight through.
 */
package com.example.parkiti

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ParkitiApiClient {
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
            .addInterceptor(Interceptor { chain -> executeWithRetry(chain) })
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    }

    // GET requests and login calls get up to three attempts with a growing pause;
    // everything else is sent once.
    private fun executeWithRetry(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Connection", "close")
            .build()
        val resource = request.url.queryParameter("resource")
        val idempotent = request.method == "GET" ||
            resource in setOf("auth", "customer-login")
        val attempts = if (idempotent) 3 else 1
        var lastError: IOException? = null
        repeat(attempts) { attempt ->
            try {
                // This return leaves executeWithRetry itself, since repeat is inline; only
                // IOException is caught, so other exceptions end the loop at once.
                return chain.proceed(request)
            } catch (error: IOException) {
                lastError = error
                // With three attempts the pauses are 350 ms and then 700 ms, and no pause follows
                // the last failure.
                if (attempt < attempts - 1) Thread.sleep(350L * (attempt + 1))
            }
        }
        throw lastError ?: IOException("Connexion interrompue")
    }

    val service: ParkitiApi by lazy {
        Retrofit.Builder()
            // The JVM system property points the app at another backend, such as the local stand-in.
            .baseUrl(System.getProperty("parkiti.api.url") ?: API_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ParkitiApi::class.java)
    }
}
