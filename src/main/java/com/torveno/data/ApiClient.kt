/*
 * Sends GET, multipart form and file upload requests to the server through one shared OkHttp
 * client, and turns the JSON replies into typed results with one shared Gson instance. Each
 * request builds its URL from getBaseUrl, adds a bearer token through addAuth when auth is true,
 * runs synchronously, then passes through checkResponse, which returns the raw text or throws
 * IOException. Callers then hand that text to a parse function, which rejects null results and
 * replies whose success flag is false. Calls block the calling thread for up to the 30-second
 * connect or read timeout.
 */
package com.torveno.data

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.torveno.BuildConfig
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

object ApiClient {
    private val gson = Gson()
    /**
     * Built once and reused by every request, so each call may wait up to 30 seconds to connect
     * and 30 seconds between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun getBaseUrl(): String {
        // A JVM system property overrides the built-in URL, and it is read again on every request.
        var url = System.getProperty("torveno.api.base.url") ?: BuildConfig.API_BASE_URL
        // Paths are joined with no separator, so the base must end in a slash: a base ending in
        // "api" becomes "api/", and path "login.php" then gives "api/login.php".
        if (!url.endsWith("/")) url += "/"
        return url
    }

    /**
     * Fields go out as multipart/form-data, not URL-encoded, because buildFormBody uses the
     * multipart builder.
     */
    fun postForm(path: String, fields: Map<String, String>, auth: Boolean = true): String {
        val body = buildFormBody(fields)
        return executeRequest(path, body, auth)
    }

    fun postMultipart(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        file: File,
        mime: String,
        auth: Boolean = true
    ): String {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Text fields are added before the file part, in the map's iteration order.
        fields.forEach { (k, v) -> builder.addFormDataPart(k, v) }
        builder.addFormDataPart(
            fileField,
            file.name,
            file.asRequestBody(mime.toMediaType())
        )
        return executeRequest(path, builder.build(), auth)
    }

    /**
     * Builds the same request as postMultipart, but wraps the file part in UploadProgressBody,
     * which is given onProgress as an Int callback.
     */
    fun postMultipartWithProgress(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        file: File,
        mime: String,
        onProgress: (Int) -> Unit,
        auth: Boolean = true
    ): String {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> builder.addFormDataPart(k, v) }
        builder.addFormDataPart(
            fileField,
            file.name,
            UploadProgressBody(file, mime.toMediaType(), onProgress)
        )
        return executeRequest(path, builder.build(), auth)
    }

    fun get(path: String, query: Map<String, String> = emptyMap(), auth: Boolean = true): String {
        // Only values are URL-encoded and keys go in as given, so {"q": "a b"} gives "?q=a+b".
        val qs = if (query.isEmpty()) {
            ""
        } else {
            "?" + query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        }
        val request = Request.Builder()
            .url(getBaseUrl() + path + qs)
            .get()
        if (auth) addAuth(request)
        val response = client.newCall(request.build()).execute()
        // use closes the response even when checkResponse throws, which releases the connection.
        return response.use { checkResponse(it) }
    }

    private fun buildFormBody(fields: Map<String, String>): MultipartBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> builder.addFormDataPart(k, v) }
        return builder.build()
    }

    private fun executeRequest(path: String, body: RequestBody, auth: Boolean): String {
        val request = Request.Builder()
            .url(getBaseUrl() + path)
            .post(body)
        if (auth) addAuth(request)
        // execute blocks, and an unreachable host or a timeout throws IOException before
        // checkResponse runs.
        val response = client.newCall(request.build()).execute()
        return response.use { checkResponse(it) }
    }

    // Rejects HTTP errors, empty bodies and HTML pages so callers only see JSON text.
    private fun checkResponse(response: Response): String {
        // The body is read before the status check so that error messages can quote it, and a
        // missing body becomes "".
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw IOException("Servidor respondeu HTTP ${response.code}. ${summarizeBody(body)}")
        }
        if (body.isBlank()) {
            throw IOException("Servidor sem resposta. Instale o banco MySQL e os arquivos PHP no cPanel antes de usar o app.")
        }
        if (body.trimStart().startsWith("<")) {
            throw IOException("Servidor retornou HTML em vez de JSON. Confira a URL da API e se o PHP está no ar.")
        }
        return body
    }

    private fun summarizeBody(body: String): String {
        val text = body.trim()
        if (text.isEmpty()) return "Sem conteúdo"
        if (text.startsWith("<")) return "Página HTML (endpoint incorreto?)"
        // Long bodies are cut to 120 characters plus an ellipsis, so a 300-character error text
        // yields 121 characters.
        return if (text.length > 120) text.take(120) + "…" else text
    }

    private fun addAuth(builder: Request.Builder) {
        val token = PrefsManager.getToken()
        // When no token is stored, the request goes out without an Authorization header instead of
        // failing here.
        if (token.isNotEmpty()) {
            builder.addHeader("Authorization", "Bearer $token")
        }
    }

    fun parseAuthResponse(json: String): ApiResponse<UserDto> {
        // The anonymous TypeToken subclass keeps the full generic type, which erasure would
        // otherwise drop before Gson sees it.
        val type = object : TypeToken<ApiResponse<UserDto>>() {}.type
        return parse(json, type)
    }

    fun parseChatListResponse(json: String): ApiResponse<ChatItemDto> {
        val type = object : TypeToken<ApiResponse<ChatItemDto>>() {}.type
        return parse(json, type)
    }

    fun parseMessageListResponse(json: String): ApiResponse<MessageDto> {
        val type = object : TypeToken<ApiResponse<MessageDto>>() {}.type
        return parse(json, type)
    }

    fun parseMessageResponse(json: String): ApiResponse<MessageDto> {
        val type = object : TypeToken<ApiResponse<MessageDto>>() {}.type
        return parse(json, type)
    }

    fun parseUserListResponse(json: String): ApiResponse<UserDto> {
        val type = object : TypeToken<ApiResponse<UserDto>>() {}.type
        return parse(json, type)
    }

    fun parseUnitResponse(json: String): ApiResponse<Unit> {
        val type = object : TypeToken<ApiResponse<Unit>>() {}.type
        return parse(json, type)
    }

    fun parseLinkPreviewResponse(json: String): ApiResponse<LinkPreviewDto> {
        val type = object : TypeToken<ApiResponse<LinkPreviewDto>>() {}.type
        return parse(json, type)
    }

    fun parseAppVersionResponse(json: String): AppVersionInfo {
        return try {
            // AppVersionInfo is not an ApiResponse, so the null and success checks from parse are
            // repeated here against its own fields.
            val info: AppVersionInfo? = gson.fromJson(json, AppVersionInfo::class.java)
            if (info == null) {
                throw IOException("JSON inválido ou incompleto do servidor.")
            }
            if (!info.success) {
                throw IOException(info.error ?: "Erro no servidor")
            }
            info
        } catch (e: JsonSyntaxException) {
            throw IOException("Resposta não é JSON válido: ${e.message}")
        }
    }

    private fun <T> parse(json: String, type: Type): T {
        return try {
            // Gson returns null for empty input, and that null becomes an IOException instead of a
            // null result.
            val parsed: T? = gson.fromJson(json, type)
            if (parsed == null) {
                throw IOException("JSON inválido ou incompleto do servidor.")
            }
            // The success check applies only to ApiResponse, and any other non-null type passes
            // through unchanged.
            if (parsed is ApiResponse<*>) {
                if (!parsed.success) {
                    throw IOException(parsed.error ?: "Erro no servidor")
                }
            }
            parsed
        } catch (e: JsonSyntaxException) {
            throw IOException("Resposta não é JSON válido: ${e.message}")
        }
    }
}
