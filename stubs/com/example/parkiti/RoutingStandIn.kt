// Stand-in for the routing service that DirectionsActivity asks (parkiti.routing.url), which can't be
// had here: it answers route/v1/driving/{lng},{lat};{lng},{lat} with routes computed from the two
// points, a direct one and two that go round by the corners, at a town speed.
package com.example.parkiti

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class RoutingStandIn : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val points = exchange.requestURI.path.substringAfterLast('/').split(';').map { pair ->
            pair.split(',').map(String::toDouble).let { (lng, lat) -> lat to lng }
        }
        val (from, to) = points
        val paths = listOf(listOf(from, to), listOf(from, from.first to to.second, to), listOf(from, to.first to from.second, to))
            .distinctBy { path -> path.sumOf { length(path) } }
        val routes = paths.map { path ->
            val distance = length(path)
            mapOf(
                "distance" to distance,
                "duration" to distance / TOWN_SPEED_METERS_PER_SECOND,
                "geometry" to mapOf("type" to "LineString", "coordinates" to path.map { listOf(it.second, it.first) })
            )
        }
        val bytes = Gson().toJson(mapOf("code" to "Ok", "routes" to routes)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun length(path: List<Pair<Double, Double>>) =
        path.zipWithNext { a, b -> BackendStandIn.meters(a.first, a.second, b.first, b.second) }.sum()

    private companion object {
        const val TOWN_SPEED_METERS_PER_SECOND = 30 / 3.6
    }
}
