@file:JvmName("ParkitiApiKt")

package com.example.parkiti

/**
 * The trailing slash is required by Retrofit and makes "index.php" resolve under /api/.
 */
const val API_URL = "https://parking-backend.example/api/"
const val ADMIN_URL = "https://parking-backend.example/admin/"
