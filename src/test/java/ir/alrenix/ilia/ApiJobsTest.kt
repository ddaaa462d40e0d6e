/* Account, questions, shop, library and reader jobs through AppGraph.api against the stub server (stubs/api_server.py). */
package ir.alrenix.ilia

import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import ir.alrenix.ilia.data.ApiClient
import ir.alrenix.ilia.data.ApiException
import java.io.File
import java.net.InetSocketAddress
import ir.alrenix.ilia.data.LoginOutcome
import ir.alrenix.ilia.data.ShippingInfo
import ir.alrenix.ilia.data.TokenStore
import ir.alrenix.ilia.ui.account.loginFormRun
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs under Robolectric so that AppGraph.api has an Android application. The tests go through
 * AppGraph's one client and token store, so each test that needs an account signs in by itself
 * rather than relying on another test's state.
 */
@RunWith(RobolectricTestRunner::class)
class ApiJobsTest {
    /**
     * A getter rather than a stored value, so each use reads AppGraph.api at that moment.
     */
    private val api get() = AppGraph.api

    /** Password sign-in; past the device limit the first device is replaced. */
    suspend fun signIn() {
        // Public, not private, because AppStartTest calls it to sign in before opening the account
        // tab. On DeviceLimit, completeLogin gets the pending token and the first listed device's
        // id; a result other than Success fails the assertion.
        when (val o = api.passwordLogin(PHONE, "secret123")) {
            is LoginOutcome.Success -> Unit
            is LoginOutcome.DeviceLimit -> assertTrue(api.completeLogin(o.pendingToken, o.devices.first().id) is LoginOutcome.Success)
        }
        // This check covers both branches: whichever way the sign-in went, the token store must
        // now hold an access token.
        assertNotNull(AppGraph.tokens.accessToken)
    }

    @Test
    fun signsInAndEditsTheProfile() = runBlocking {
        // fail() throws an AssertionError, which the ApiException catch does not take, so a wrong
        // password that is accepted fails the test.
        try { api.passwordLogin(PHONE, "wrong"); fail() } catch (e: ApiException) { assertTrue(e.message.isNotEmpty()) }
        signIn()
        assertEquals("نام تازه", api.updateProfile(displayName = "نام تازه").displayName)
        // me() reads the profile again from the server, so the new name must have been stored and
        // not only echoed back by updateProfile.
        assertEquals("نام تازه", api.me().displayName)
        api.logout()
        // Logging out must clear the local access token.
        assertEquals(null, AppGraph.tokens.accessToken)
    }

    /** The stub prints sign-in codes on its console (target-stub.log), as an SMS gateway would. */
    @Test
    fun signsInByCodeAndLogsOutOtherDevices() = runBlocking {
        api.requestCode("sms", PHONE)
        // Takes the last log line that mentions this phone and keeps the text after its final ": "
        // as the code. last() throws if no such line exists, which fails the test.
        val code = File("target-stub.log").readLines().last { "code for $PHONE" in it }.substringAfterLast(": ").trim()
        // The number sent is never the real code: it is 000000, or 111111 when the real code is
        // 000000.
        try { api.verifyCode("sms", PHONE, if (code == "000000") "111111" else "000000"); fail() } catch (e: ApiException) { assertTrue(e.message.isNotEmpty()) }
        when (val o = api.verifyCode("sms", PHONE, code)) {
            is LoginOutcome.Success -> Unit
            is LoginOutcome.DeviceLimit -> assertTrue(api.completeLogin(o.pendingToken, o.devices.first().id) is LoginOutcome.Success)
        }
        api.logoutOthers()
        // After logoutOthers the device list must have exactly one entry, and that entry must be
        // marked current.
        assertEquals(listOf(true), api.devices().map { it.current })
    }

    @Test
    fun asksAQuestion() = runBlocking {
        // An anonymous question takes a name, a phone, a topic and the text, and must return a
        // non-empty result.
        assertTrue(api.askQuestion("علی", "09121111111", "احکام", "پرسش آزمایشی").isNotEmpty())
        signIn()
        // The signed-in form takes no name or phone, and the user's own question list must then
        // hold at least one entry.
        api.askMyQuestion("احکام", "پرسش من")
        assertTrue(api.myQuestions().isNotEmpty())
    }

    @Test
    fun quotesWithADiscountAndLeavesOrdersUnpaid() = runBlocking {
        signIn()
        val q = api.quote("digital", "b2", "OFF20").quote
        // OFF20 must take a fifth off, with integer division. For example, a subtotal of 150000
        // gives 150000 - 30000 = 120000, and a subtotal of 12 gives 12 - 2 = 10.
        assertEquals(q.subtotal - q.subtotal / 5, q.total)
        // An unknown code does not throw; the quote comes back with discountError set.
        assertNotNull(api.quote("digital", "b2", "NOPE").quote.discountError)
        val order = api.orderDigital("b2", "OFF20")
        // The order is created but never paid. It must have an http(s) pay link, stay
        // pending_payment and appear in the user's orders.
        assertTrue(api.payUrl(order.code).startsWith("http"))
        assertEquals("pending_payment", api.order(order.code).status)
        assertTrue(api.myOrders().any { it.code == order.code })
        // A print order with an empty ShippingInfo must be refused with an ApiException.
        try { api.orderPrint("b2", "", ShippingInfo()); fail() } catch (e: ApiException) { assertTrue(e.message.isNotEmpty()) }
        val print = api.orderPrint("b2", "", ShippingInfo("علی", "رضایی", "09121111111", "", "1234567890", "تهران"))
        // For a print order, the total is the subtotal plus shipping.
        assertEquals(print.subtotal + print.shipping, print.total)
        assertEquals("pending_payment", api.order(print.code).status)
    }

    @Test
    fun readsOwnedBooksOnly() = runBlocking {
        signIn()
        val owned = api.myLibrary().map { it.book.id }
        // b1 must be owned, and b2 must not be, even though b2 was ordered above, because that
        // order stays unpaid.
        assertTrue("b1" in owned && "b2" !in owned)
        val s = api.readerOpen("b1")
        // Each page request carries the token of the reader session that readerOpen returned.
        val png = api.readerPage("b1", 1, s.token)
        // The first two bytes of a PNG signature are 0x89 and 'P'.
        assertEquals(0x89.toByte(), png[0])
        assertEquals('P'.code.toByte(), png[1])
    }

    /**
     * A server that is down for a moment: an expired access token whose refresh fails keeps the
     * tokens, and a sign-in answer that will not parse shows in the login form, which is free again.
     */
    @Test
    fun aServerFaultKeepsTheTokensAndFreesTheLoginForm() = runBlocking {
        // Port 0 lets the system choose a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Routes by the path after /api/v1/. Refresh always answers 503. Password login answers
        // 200 with only ok:true, a reply the client cannot parse as a sign-in. Every other call
        // answers 401 token_expired.
        server.createContext("/") { ex ->
            val (status, body) = when (ex.requestURI.path.substringAfter("/api/v1/")) {
                "auth/refresh" -> 503 to "{\"ok\":false,\"error\":\"unavailable\"}"
                "auth/password/login" -> 200 to "{\"ok\":true}"
                else -> 401 to "{\"ok\":false,\"error\":\"token_expired\"}"
            }
            // body.length counts characters; it equals the byte count only because every body here
            // is ASCII.
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val stub = System.getProperty("ilia.api")
        // The property is changed before the client below is constructed. The old value is kept so
        // that the finally block can restore it for the other tests.
        System.setProperty("ilia.api", "http://127.0.0.1:${server.address.port}/api/v1/")
        try {
            val tokens = TokenStore(RuntimeEnvironment.getApplication())
            // A new TokenStore and ApiClient, separate objects from AppGraph's, seeded with known
            // tokens on the next line.
            val client = ApiClient(RuntimeEnvironment.getApplication(), tokens)
            tokens.updateTokens("old-access", "old-refresh")
            // The 401 leads to a refresh attempt, which gets 503. The error that reaches the
            // caller is still token_expired.
            try { client.me(); fail() } catch (e: ApiException) { assertEquals("token_expired", e.code) }
            // A failed refresh must leave the refresh token in place.
            assertEquals("old-refresh", tokens.refreshToken)
            // The same check on the call that returns page bytes.
            try { client.readerPage("b1", 1, "t"); fail() } catch (e: ApiException) { assertEquals("token_expired", e.code) }
            assertEquals("old-refresh", tokens.refreshToken)
            val busy = mutableStateOf(false)
            val error = mutableStateOf<String?>(null)
            // coroutineScope returns only after every job that loginFormRun launched in it has
            // ended, so the checks below see its final state: busy back to false and an error
            // message set.
            coroutineScope { loginFormRun(this, busy, error) { client.passwordLogin(PHONE, "secret123") } }
            assertEquals(false, busy.value)
            assertNotNull(error.value)
        } finally {
            System.setProperty("ilia.api", stub)
            server.stop(0)
        }
    }

    private companion object { const val PHONE = "09120000000" }
}
