package com.soldavel.mppos.routes

import io.ktor.server.routing.Route

fun Route.userRoutes() {
}
