/*
 * Handles the login endpoint by checking a per-username-and-IP lockout, loading the user row,
 * verifying the password and active flag, and then building the user's effective permission set. A
 * successful login returns the user, the merged permissions and a JWT that carries only the id and
 * role. Each failed credential check is counted by the rate limiter and delayed by one second. Any
 * thrown exception becomes a 500 response.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.AuthResponse
import com.soldavel.mppos.LoginRequest
import com.soldavel.mppos.Permission
import com.soldavel.mppos.User
import com.soldavel.mppos.UserRole
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.RolePermissions
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.getDefaultPermissions
import com.soldavel.mppos.security.JwtConfig
import com.soldavel.mppos.security.LoginRateLimiter
import com.soldavel.mppos.security.PasswordHasher
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.delay
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

fun Route.authRoutes() {
    post("/login") {
        try {
            val request = call.receive<LoginRequest>()

            val clientIp = call.request.origin.remoteAddress

            // The lockout key is the submitted username together with the client address, so the
            // same name from another address is tracked separately.
            val (isLocked, remainingSec) = LoginRateLimiter.isLockedOut(request.username, clientIp)
            if (isLocked) {
                // With whole seconds this rounds up, for example 90 seconds gives 1 + 1 = 2
                // minutes and 0 seconds still shows 1.
                val remainingMinutes = (remainingSec / 60) + 1
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    AuthResponse(
                        false,
                        "تم حظر المحاولات مؤقتاً لكثرة الأخطاء. يرجى المحاولة بعد ${remainingMinutes} دقيقة"
                    )
                )
                return@post
            }

            val loggedInUser = DatabaseFactory.dbQuery {
                Users.selectAll()
                    .where { Users.username eq request.username }
                    .singleOrNull()
            }

            // An unknown username and a wrong password take the same failure branch. The
            // disabled-account message is only reachable with a correct password.
            if (loggedInUser != null && PasswordHasher.check(request.password, loggedInUser[Users.password])) {
                if (!loggedInUser[Users.isActive]) {
                    call.respond(AuthResponse(false, "هذا الحساب معطل، يرجى مراجعة المسؤول"))
                    return@post
                }

                // A disabled account returns before this line, so its failed-attempt count is not
                // cleared.
                LoginRateLimiter.resetAttempts(request.username, clientIp)

                val userIdValue = loggedInUser[Users.id]
                val roleValue = loggedInUser[Users.role]
                // valueOf throws on a stored role name with no matching enum entry, and the outer
                // catch turns that into a 500.
                val roleEnum = UserRole.valueOf(roleValue)

                // ========================================================
                // 🔥 نظام دمج الصلاحيات (Role Defaults + Individual Overrides) 🔥
                // ========================================================
                val userPermissions = DatabaseFactory.dbQuery {
                    // The stored value is a comma-separated list. For example " A, ,B" yields "A"
                    // and "B", and each must match an enum name exactly, with unmatched names
                    // silently dropped.
                    val individual = loggedInUser[Users.permissions]
                        .split(",")
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .mapNotNull {
                            try {
                                Permission.valueOf(it)
                            } catch (e: Exception) {
                                null
                            }
                        }
                        .toSet()

                    // 👑 صمام أمان الـ Admin: السوبر أدمن لا يحتاج لمصفوفة ولا لجدول، له الكل
                    if (roleEnum == UserRole.ADMIN) {
                        // Admins get every enum entry, so their individual list and any role row
                        // are ignored.
                        Permission.entries.toSet()
                    } else {
                        // 🔍 جلب صلاحيات الـ Role الأساسية من الداتا بيز
                        val roleDefaultsRow = RolePermissions.selectAll()
                            .where { RolePermissions.role eq roleValue }
                            .singleOrNull()

                        // فك شفرة الصلاحيات القادمة من جدول الأدوار
                        val dbRoleDefaults = roleDefaultsRow?.get(RolePermissions.permissions)
                            ?.split(",")
                            ?.map { it.trim() }
                            ?.filter { it.isNotBlank() }
                            ?.mapNotNull {
                                try { Permission.valueOf(it) } catch (e: Exception) { null }
                            }
                            ?.toSet()

                        // 🛡️ شبكة أمان احتياطية: لو جدول الـ DB فارغ، نروح نقرأ من الـ Static Defaults كخطة بديلة (Fallback)
                        val finalRoleDefaults = if (dbRoleDefaults.isNullOrEmpty()) {
                            getDefaultPermissions(roleEnum)
                        } else {
                            dbRoleDefaults
                        }

                        // ==========================================================
                        // عملية الدمج النهائية: (صلاحيات الدور الأساسية) + (الصلاحيات الإضافية الفردية الخاصة بالموظف)
                        // ==========================================================
                        finalRoleDefaults + individual
                    }
                }

                val authenticatedUser = User(
                    id = userIdValue,
                    username = loggedInUser[Users.username],
                    fullName = loggedInUser[Users.fullName],
                    role = roleEnum,
                    isActive = loggedInUser[Users.isActive],
                    permissions = userPermissions
                )

                // The token is built from the raw role string and id, not from the merged
                // permissions.
                val token = JwtConfig.generateToken(userId = userIdValue, role = roleValue)

                var loginMessage = "Success"
                // This compares the plain submitted password and only changes the message, not the
                // success of the login.
                if (roleEnum == UserRole.ADMIN && request.password == "123") {
                    loginMessage = "تحذير: أنت تستخدم كلمة المرور الافتراضية (123)، يُرجى تغييرها فوراً لحماية النظام!"
                }

                call.respond(AuthResponse(true, loginMessage, authenticatedUser, token))
            } else {
                LoginRateLimiter.recordFailedAttempt(request.username, clientIp)
                // The failure is recorded before the pause, so the count is updated even if the
                // client disconnects during the delay.
                delay(1000)
                call.respond(AuthResponse(false, "اسم المستخدم أو كلمة المرور غير صحيحة"))
            }
        } catch (e: Exception) {
            // This also catches a malformed request body from receive, which therefore gets a 500
            // rather than a 400.
            e.printStackTrace()
            call.respond(HttpStatusCode.InternalServerError, "Server Error: ${e.message}")
        }
    }
}
