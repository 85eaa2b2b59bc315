/*
 * Provides one ApiService per app process through Hilt, built from a kotlinx JSON converter that
 * skips unknown keys, an OkHttp client with the injected interceptor, and Retrofit over both.
 * Because the provider is @Singleton in SingletonComponent, the client and converter are built on
 * first injection and then shared.
 */
package com.lorsaza.app.di

import android.content.Context
import com.lorsaza.app.R
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.AuthInterceptor
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The REST client: the base URL is the api_base_url setting, and every request goes through
 * AuthInterceptor.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideApiService(
        @ApplicationContext context: Context,
        authInterceptor: AuthInterceptor
    ): ApiService {
        // Lets the server add fields without breaking decoding.
        val json = Json { ignoreUnknownKeys = true }
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .build()
        // Retrofit rejects a base URL that does not end in a slash, so the api_base_url string
        // must end with /.
        return Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }
}
