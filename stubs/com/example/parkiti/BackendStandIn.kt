// Stand-in for the app's backend (index.php under API_URL), which can't be had here: a small HTTP
// server on the JDK's com.sun.net.httpserver that keeps accounts, parkings, reservations, ratings
// and availability readings in memory. Codes that the backend would e-mail are printed.
package com.example.parkiti

import com.example.parkiti.ai.AvailabilitySample
import com.example.parkiti.ai.ParkingDataStatus
import com.example.parkiti.ai.ParkingPredictionService
import com.example.parkiti.ai.ParkingRecommendationCandidate
import com.example.parkiti.ai.ParkingRecommendationEngine
import com.example.parkiti.ai.PredictionConfig
import com.example.parkiti.ai.SaturationRisk
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class BackendStandIn(port: Int = 0) {
    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Account(
        val role: String, var name: String, val email: String, val phone: String, var password: String,
        val idCards: List<String>, var verified: Boolean = false
    )

    private val gson = Gson()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val verificationCodes = mutableMapOf<String, String>()
    private val resetCodes = mutableMapOf<String, String>()
    private val parkings = mutableListOf<MutableMap<String, Any?>>()
    private val reservations = mutableListOf<MutableMap<String, Any?>>()
    private val ratings = mutableListOf<Map<String, Any?>>()
    private val samples = mutableMapOf<Int, MutableList<AvailabilitySample>>()
    private val predictions = ParkingPredictionService()
    private var nextId = 1
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The base URL that the app takes as parkiti.api.url. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        server.createContext("/api/index.php") { exchange -> synchronized(this) { handle(exchange) } }
        server.createContext("/route/", RoutingStandIn())
        server.start()
    }

    fun stop() = server.stop(0)

    /** The last code sent to this address (verification or password reset), as the e-mail would carry it. */
    fun lastCode(email: String): String? = synchronized(this) {
        resetCodes[email.lowercase(Locale.ROOT)] ?: verificationCodes[email.lowercase(Locale.ROOT)]
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            @Suppress("UNCHECKED_CAST")
            val body = (if (text.isBlank()) emptyMap<String, Any?>() else gson.fromJson(text, Map::class.java) as Map<String, Any?>)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            route(exchange.requestMethod + " " + query["resource"], query, body, tokens[bearer])
        } catch (e: HttpError) {
            e.code to mapOf("success" to false, "error" to e.message)
        } catch (e: Exception) {
            400 to mapOf("success" to false, "error" to (e.message ?: "Requête invalide"))
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, query: Map<String, String>, body: Map<String, Any?>, user: Account?): Pair<Int, Any> = when (call) {
        "GET parkings" -> 200 to mapOf("data" to parkings.filter { user?.role != "guardian" || it["guardian"] == user.email }.map(::parkingJson))
        "GET guards" -> 200 to accounts.filter { it.role == "guardian" }.map { mapOf("name" to it.name, "email" to it.email, "phone" to it.phone) }
        "GET parking-recommendations" -> 200 to mapOf("data" to recommend(query["latitude"]?.toDoubleOrNull(), query["longitude"]?.toDoubleOrNull()), "generatedAt" to now())
        "GET parking-prediction" -> 200 to prediction(parking(query["parking_id"]))
        "GET parking-ai-insights" -> 200 to mapOf("data" to insights(ownParking(signedIn(user, "guardian"), query["parking_id"])), "generatedAt" to now())
        "POST parking-status-public" -> 200 to updatePlaces(parking(body["id"]), body)
        "POST parking-status" -> 200 to updatePlaces(ownParking(signedIn(user, "guardian"), body["id"]), body)
        "POST reservations-public" -> 201 to createReservation(null, body)
        "POST reservations" -> 201 to createReservation(signedIn(user, "driver"), body)
        "GET reservations" -> signedIn(user, "guardian").let { guardian ->
            200 to mapOf("data" to reservations.filter { r -> parkings.any { it["id"] == r["parking_id"] && it["guardian"] == guardian.email } })
        }
        "GET my-reservations" -> signedIn(user, null).let { account -> 200 to mapOf("data" to reservations.filter { it["user"] == account.email }) }
        "POST auth" -> 200 to login(body, "guardian")
        "POST customer-login" -> 200 to login(body, "driver")
        "POST register" -> 201 to register(body)
        "POST send-email-verification" -> {
            val account = accounts.firstOrNull { it.email == text(body, "email").lowercase(Locale.ROOT) } ?: throw HttpError(404, "Compte introuvable")
            sendCode(verificationCodes, account.email, "vérification")
            200 to mapOf("success" to true, "message" to "Code envoyé")
        }
        "POST verify-email" -> {
            val email = text(body, "email").lowercase(Locale.ROOT)
            val account = accounts.firstOrNull { it.email == email }
            if (account == null || verificationCodes[email] != text(body, "code")) throw HttpError(422, "Code invalide ou expiré")
            verificationCodes.remove(email)
            account.verified = true
            200 to session(account, "Email vérifié")
        }
        "POST forgot-password" -> {
            // The same reply whether or not the account exists.
            accounts.firstOrNull { it.email == text(body, "email").lowercase(Locale.ROOT) }?.let { sendCode(resetCodes, it.email, "réinitialisation") }
            200 to mapOf("success" to true, "message" to "Si ce compte existe, un code a été envoyé")
        }
        "POST reset-password" -> 200 to resetPassword(body)
        "POST parking" -> 201 to saveParking(signedIn(user, "guardian"), null, body)
        "POST parking-update" -> signedIn(user, "guardian").let { guardian -> 200 to saveParking(guardian, ownParking(guardian, body["id"]), body) }
        "POST ratings" -> 201 to rate(signedIn(user, "driver"), body)
        "POST confirm-arrival" -> 200 to confirmArrival(signedIn(user, "guardian"), body)
        "POST parking-availability-history" -> {
            val parking = ownParking(signedIn(user, "guardian"), body["parking_id"])
            val observedAt = (body["observed_at"] as? String)?.let { gmt.parse(it).time } ?: System.currentTimeMillis()
            addSample(parking, number(body, "total").toInt(), number(body, "available").toInt(), observedAt)
            201 to mapOf("success" to true)
        }
        else -> throw HttpError(404, "Ressource inconnue")
    }

    private fun text(body: Map<String, Any?>, key: String) = (body[key] as? String)?.trim().orEmpty()

    private fun number(body: Map<String, Any?>, key: String) =
        (body[key] as? Number)?.toDouble() ?: (body[key] as? String)?.toDoubleOrNull() ?: throw HttpError(422, "Champ $key invalide")

    private val gmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

    private fun now(at: Long = System.currentTimeMillis()) = gmt.format(at)

    private fun signedIn(user: Account?, role: String?): Account {
        if (user == null) throw HttpError(401, "Authentification requise")
        if (role != null && user.role != role) throw HttpError(403, "Accès réservé au rôle $role")
        return user
    }

    private fun session(account: Account, message: String): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return mapOf("token" to token, "role" to account.role, "name" to account.name, "message" to message)
    }

    private fun sendCode(codes: MutableMap<String, String>, email: String, purpose: String) {
        // A new code replaces the previous one.
        codes[email] = (100000..999999).random().toString()
        println("[backend stand-in] code de $purpose pour $email : ${codes[email]}")
    }

    private fun login(body: Map<String, Any?>, endpointRole: String): Map<String, Any?> {
        val identifier = text(body, "email").lowercase(Locale.ROOT).ifBlank { text(body, "phone") }
        val account = accounts.firstOrNull { (it.email == identifier || it.phone == identifier) && it.password == text(body, "password") }
            ?: throw HttpError(401, "Identifiants incorrects")
        if (!account.verified) throw HttpError(403, "EMAIL_NOT_VERIFIED")
        // The role is given back as kept; the app refuses a role that does not match its card.
        return session(account, if (account.role == endpointRole) "Connexion réussie" else "Rôle ${account.role}")
    }

    private fun register(body: Map<String, Any?>): Map<String, Any?> {
        val email = text(body, "email").lowercase(Locale.ROOT)
        val phone = text(body, "phone")
        val role = text(body, "role")
        val idCards = listOf(text(body, "id_card_front"), text(body, "id_card_back"))
        when {
            text(body, "name").isBlank() || '@' !in email || phone.length < 9 -> throw HttpError(422, "Nom, email ou téléphone invalide")
            text(body, "password").length < 6 -> throw HttpError(422, "Le mot de passe doit contenir au moins 6 caractères")
            role !in setOf("driver", "guardian") -> throw HttpError(422, "Rôle invalide")
            role == "guardian" && idCards.any(String::isBlank) -> throw HttpError(422, "Carte nationale (recto et verso) obligatoire")
            accounts.any { it.email == email || it.phone == phone } -> throw HttpError(409, "Email ou téléphone déjà utilisé")
        }
        accounts += Account(role, text(body, "name"), email, phone, text(body, "password"), idCards)
        sendCode(verificationCodes, email, "vérification")
        return mapOf("success" to true, "message" to "Compte créé. Saisissez le code envoyé par email.")
    }

    private fun resetPassword(body: Map<String, Any?>): Map<String, Any?> {
        val email = text(body, "email").lowercase(Locale.ROOT)
        val account = accounts.firstOrNull { it.email == email }
        if (account == null || resetCodes[email] != text(body, "code")) throw HttpError(422, "Code invalide ou expiré")
        if (text(body, "password").length < 6 || text(body, "password") != text(body, "password_confirmation")) {
            throw HttpError(422, "Le mot de passe doit contenir au moins 6 caractères et être confirmé")
        }
        account.password = text(body, "password")
        resetCodes.remove(email)
        return mapOf("success" to true, "message" to "Mot de passe modifié")
    }

    private fun parking(id: Any?): MutableMap<String, Any?> {
        val wanted = (id as? Number)?.toInt() ?: id?.toString()?.toDoubleOrNull()?.toInt()
        return parkings.firstOrNull { it["id"] == wanted } ?: throw HttpError(404, "Parking introuvable")
    }

    private fun ownParking(guardian: Account, id: Any?) =
        parking(id).also { if (it["guardian"] != guardian.email) throw HttpError(403, "Ce parking appartient à un autre gardien") }

    private fun parkingJson(parking: Map<String, Any?>): Map<String, Any?> {
        val own = ratings.filter { it["parking_id"] == parking["id"] }
        return parking + mapOf(
            "rating" to own.map { (it["rating"] as Int).toDouble() }.takeIf { it.isNotEmpty() }?.average(),
            "ratings_count" to own.size,
            "reviews" to own.reversed()
        )
    }

    private fun saveParking(guardian: Account, existing: MutableMap<String, Any?>?, body: Map<String, Any?>): Map<String, Any?> {
        val total = number(body, "total").toInt()
        if (text(body, "name").isBlank() || total < 1 || number(body, "price") < 0) throw HttpError(422, "Nom, capacité ou prix invalide")
        val parking = existing ?: mutableMapOf<String, Any?>("id" to nextId++, "guardian" to guardian.email, "status" to "open", "available" to total, "occupied" to 0)
            .also { parkings += it }
        listOf("latitude", "longitude", "price").forEach { key -> (body[key] as? Number)?.let { parking[key] = it.toDouble() } }
        listOf("name", "zone", "hours", "main_photo").forEach { key -> body[key]?.let { parking[key] = it } }
        body["photos"]?.let { parking["photos"] = it }
        body["main_photo_index"]?.let { parking["main_photo_index"] = (it as Number).toInt() }
        parking["total"] = total
        parking["available"] = (parking["available"] as Int).coerceAtMost(total)
        parking["occupied"] = total - (parking["available"] as Int)
        parking["updated_at"] = now()
        return mapOf("success" to true, "id" to parking["id"], "data" to parkingJson(parking))
    }

    private fun updatePlaces(parking: MutableMap<String, Any?>, body: Map<String, Any?>): Map<String, Any?> {
        val total = number(body, "total").toInt()
        val available = number(body, "available").toInt()
        if (total < 1 || available !in 0..total) throw HttpError(422, "Nombre de places incohérent")
        parking["total"] = total
        parking["available"] = available
        parking["occupied"] = total - available
        text(body, "status").ifEmpty { null }?.let { parking["status"] = it }
        parking["updated_at"] = now()
        return mapOf("success" to true, "id" to parking["id"])
    }

    private fun createReservation(user: Account?, body: Map<String, Any?>): Map<String, Any?> {
        val parking = parking(body["parking_id"])
        val hours = number(body, "duration_hours").toInt()
        if (hours !in 1..24) throw HttpError(422, "Durée invalide")
        if (parking["status"] != "open" || parking["available"] == 0) throw HttpError(409, "Ce parking est complet ou fermé")
        val id = nextId++
        reservations += mutableMapOf(
            "id" to id, "parking_id" to parking["id"], "parking_name" to parking["name"], "user" to user?.email,
            "payment_method" to text(body, "payment_method"), "duration_hours" to hours, "booking_type" to text(body, "booking_type"),
            "scheduled_at" to body["scheduled_at"], "expires_at" to body["expires_at"], "amount" to (parking["price"] as Double) * hours,
            "status" to "pending", "created_at" to now(), "qr_code" to "PARKITI-$id"
        )
        return mapOf("success" to true, "id" to id, "message" to "Réservation créée")
    }

    private fun rate(user: Account, body: Map<String, Any?>): Map<String, Any?> {
        val stars = number(body, "rating").toInt()
        if (stars !in 1..5) throw HttpError(422, "La note doit être entre 1 et 5")
        val reservation = reservations.firstOrNull { it["id"].toString() == text(body, "reservation_id") && it["user"] == user.email }
            ?: throw HttpError(404, "Réservation introuvable")
        ratings.removeAll { it["reservation_id"] == reservation["id"] }
        ratings += mapOf("parking_id" to reservation["parking_id"], "reservation_id" to reservation["id"], "rating" to stars, "comment" to text(body, "comment"), "author" to user.name)
        val figures = parkingJson(parking(reservation["parking_id"]))
        return mapOf("success" to true, "rating" to figures["rating"], "ratings_count" to figures["ratings_count"])
    }

    private fun confirmArrival(guardian: Account, body: Map<String, Any?>): Map<String, Any?> {
        val parking = ownParking(guardian, body["parking_id"])
        val reservation = reservations.firstOrNull { it["id"].toString() == text(body, "reservation_id") && it["parking_id"] == parking["id"] }
            ?: throw HttpError(404, "Ticket inconnu pour ce parking")
        if (reservation["status"] == "arrived") return mapOf("success" to true, "already_confirmed" to true)
        reservation["status"] = "arrived"
        reservation["arrived_at"] = now()
        return mapOf("success" to true, "already_confirmed" to false, "id" to reservation["id"])
    }

    private fun addSample(parking: Map<String, Any?>, total: Int, available: Int, at: Long) {
        val kept = samples.getOrPut(parking["id"] as Int) { mutableListOf() }
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = at }
        kept += AvailabilitySample(
            parking["id"].toString(), at, at, total, available, total - available,
            (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, calendar.get(Calendar.HOUR_OF_DAY),
            predictions.detectSuspiciousJump(kept.lastOrNull(), available, total, at)
        )
    }

    private fun prediction(parking: Map<String, Any?>): Map<String, Any?> {
        val result = predictions.predict(samples[parking["id"]].orEmpty())
        return mapOf(
            "parkingId" to parking["id"], "generatedAt" to now(), "method" to result.method.name,
            "saturationRisk" to result.saturationRisk.name, "dataStatus" to dataStatus(parking).name,
            "predictions" to result.forecast.map { mapOf("at" to now(it.timestampMs), "available" to it.availableSpaces, "confidence" to it.confidence) },
            "message" to result.explanation
        )
    }

    private fun dataStatus(parking: Map<String, Any?>): ParkingDataStatus {
        val updated = gmt.parse(parking["updated_at"] as String).time
        return when {
            samples[parking["id"]]?.lastOrNull()?.suspiciousReason != null -> ParkingDataStatus.SUSPICIOUS
            System.currentTimeMillis() - updated > PredictionConfig().staleAfterMinutes * 60_000 -> ParkingDataStatus.STALE
            else -> ParkingDataStatus.FRESH
        }
    }

    private fun insights(parking: Map<String, Any?>): Map<String, Any?> {
        val result = predictions.predict(samples[parking["id"]].orEmpty())
        return mapOf(
            "occupancy_rate" to (parking["occupied"] as Int).toDouble() / (parking["total"] as Int),
            "predicted_available_next_hour" to result.forecast.firstOrNull()?.availableSpaces,
            "saturation_risk" to result.saturationRisk.name,
            "peak_hour" to result.predictedPeakHour,
            "samples" to result.samplesUsed,
            "explanation" to result.explanation
        )
    }

    private fun recommend(latitude: Double?, longitude: Double?): List<Map<String, Any?>> {
        val candidates = parkings.filter { it["status"] == "open" }.map { parking ->
            val result = predictions.predict(samples[parking["id"]].orEmpty())
            ParkingRecommendationCandidate(
                parkingId = parking["id"].toString(),
                distanceMeters = if (latitude == null || longitude == null || parking["latitude"] == null) null
                else meters(latitude, longitude, parking["latitude"] as Double, parking["longitude"] as Double),
                currentAvailable = parking["available"] as Int,
                totalSpaces = parking["total"] as Int,
                predictedAvailable = result.forecast.firstOrNull()?.availableSpaces,
                pricePerHour = parking["price"] as Double,
                estimatedDrivingSeconds = null,
                saturationRisk = if (result.isAvailable) result.saturationRisk else SaturationRisk.UNKNOWN,
                dataStatus = dataStatus(parking)
            )
        }
        return ParkingRecommendationEngine().rank(candidates).map {
            mapOf("parking_id" to it.parkingId.toInt(), "score" to (it.score * 1000).roundToInt() / 1000.0, "confidence" to it.confidence, "reasons" to it.explanation)
        }
    }

    companion object {
        /** Great-circle distance in metres. */
        fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 2 * 6_371_000.0 * asin(sqrt(a))
        }

        /** Starts on its own: the port is the first argument (8080 by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = BackendStandIn(args.firstOrNull()?.toInt() ?: 8080)
            println("[backend stand-in] ${backend.url} (routes: ${backend.url.removeSuffix("api/")})")
        }
    }
}
