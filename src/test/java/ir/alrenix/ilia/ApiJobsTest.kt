/* Account, questions, shop, library and reader jobs through AppGraph.api against the stub server (stubs/api_server.py). */
package ir.alrenix.ilia

import ir.alrenix.ilia.data.ApiException
import java.io.File
import ir.alrenix.ilia.data.LoginOutcome
import ir.alrenix.ilia.data.ShippingInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiJobsTest {
    private val api get() = AppGraph.api

    /** Password sign-in; past the device limit the first device is replaced. */
    suspend fun signIn() {
        when (val o = api.passwordLogin(PHONE, "secret123")) {
            is LoginOutcome.Success -> Unit
            is LoginOutcome.DeviceLimit -> assertTrue(api.completeLogin(o.pendingToken, o.devices.first().id) is LoginOutcome.Success)
        }
        assertNotNull(AppGraph.tokens.accessToken)
    }

    @Test
    fun signsInAndEditsTheProfile() = runBlocking {
        try { api.passwordLogin(PHONE, "wrong"); fail() } catch (e: ApiException) { assertTrue(e.message.isNotEmpty()) }
        signIn()
        assertEquals("نام تازه", api.updateProfile(displayName = "نام تازه").displayName)
        assertEquals("نام تازه", api.me().displayName)
        api.logout()
        assertEquals(null, AppGraph.tokens.accessToken)
    }

    /** The stub prints sign-in codes on its console (target-stub.log), as an SMS gateway would. */
    @Test
    fun signsInByCodeAndLogsOutOtherDevices() = runBlocking {
        api.requestCode("sms", PHONE)
        val code = File("target-stub.log").readLines().last { "code for $PHONE" in it }.substringAfterLast(": ").trim()
        try { api.verifyCode("sms", PHONE, if (code == "000000") "111111" else "000000"); fail() } catch (e: ApiException) { assertTrue(e.message.isNotEmpty()) }
        when (val o = api.verifyCode("sms", PHONE, code)) {
            is LoginOutcome.Success -> Unit
            is LoginOutcome.DeviceLimit -> assertTrue(api.completeLogin(o.pendingToken, o.devices.first().id) is LoginOutcome.Success)
        }
        api.logoutOthers()
        assertEquals(listOf(true), api.devices().map { it.current })
    }

    @Test
    fun asksAQuestion() = runBlocking {
        assertTrue(api.askQuestion("علی", "09121111111", "احکام", "پرسش آزمایشی").isNotEmpty())
        signIn()
        api.askMyQuestion("احکام", "پرسش من")
        assertTrue(api.myQuestions().isNotEmpty())
    }

    @Test
    fun quotesWithADiscountAndLeavesOrdersUnpaid() = runBlocking {
        signIn()
        val q = api.quote("digital", "b2", "OFF20").quote
        assertEquals(q.subtotal - q.subtotal / 5, q.total)
        assertNotNull(api.quote("digital", "b2", "NOPE").quote.discountError)
        val order = api.orderDigital("b2", "OFF20")
        assertTrue(api.payUrl(order.code).startsWith("http"))
        assertEquals("pending_payment", api.order(order.code).status)
        assertTrue(api.myOrders().any { it.code == order.code })
        try { api.orderPrint("b2", "", ShippingInfo()); fail() } catch (e: ApiException) { assertTrue(e.message.isNotEmpty()) }
        val print = api.orderPrint("b2", "", ShippingInfo("علی", "رضایی", "09121111111", "", "1234567890", "تهران"))
        assertEquals(print.subtotal + print.shipping, print.total)
        assertEquals("pending_payment", api.order(print.code).status)
    }

    @Test
    fun readsOwnedBooksOnly() = runBlocking {
        signIn()
        val owned = api.myLibrary().map { it.book.id }
        assertTrue("b1" in owned && "b2" !in owned)
        val s = api.readerOpen("b1")
        val png = api.readerPage("b1", 1, s.token)
        assertEquals(0x89.toByte(), png[0])
        assertEquals('P'.code.toByte(), png[1])
    }

    private companion object { const val PHONE = "09120000000" }
}
