/*
 * Robolectric tests of the SDK covering init, line selection, user registration, event reporting
 * and request signing. They run against a local test server reached through a proxy set on
 * HenHttp's client. Callbacks are awaited by polling while idling the main looper, and failures
 * are expected on the main thread. The SDK singletons keep their state across tests, so setUp
 * resets the server flag, in-flight calls, the line list and the event queue.
 */
package com.lornelix

import android.os.Looper
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenHttpCallback
import com.lornelix.common.base.HenInitListener
import com.lornelix.common.data.HenConfig
import com.lornelix.common.data.HenDomainTxtList
import com.lornelix.common.data.HenLineList
import com.lornelix.common.data.HenNullResult
import com.lornelix.common.http.DnsTimeOut
import com.lornelix.common.http.DomainCountException
import com.lornelix.common.http.HenHttp
import com.lornelix.common.http.HttpStorage
import com.lornelix.common.http.UserStorage
import com.lornelix.conduit.ConduitManager
import com.lornelix.conduit.data.HenEventItem
import com.lornelix.conduit.util.StorageManager
import java.util.concurrent.CompletableFuture
import kotlin.reflect.typeOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK as App starts it (preInit, ConduitManager.init), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    companion object {
        const val L1 = "https://line1.example/"
        const val L2 = "https://line2.example/"
        const val DEAD = "https://dead.example/"

        // One per process, like HenHttp's client: App's start has built that client already, so
        // it is replaced once by one built with the caller's options, as HenHttp.init builds it.
        val server by lazy {
            // The server maps one TXT domain to two lines and serves a config whose first TXT
            // domain has no records.
            StandInServer("YOUR_APP_KEY", mapOf("txt.example" to listOf(L1, L2)), listOf("none.example", "txt.example"))
                .also { s ->
                    HenHttp::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)
                    HenHttp.init { proxy(s.proxy); sslSocketFactory(s.trust.sslSocketFactory(), s.trust.trustManager) }
                }
        }
    }

    @Before
    fun setUp() {
        // App.onCreate's own init runs on "hen-init" and loads the config; the singletons' state
        // is shared across tests
        Thread.getAllStackTraces().keys.filter { it.name == "hen-init" }.forEach { it.join() }
        server.down = false
        // Lets calls left over from the previous test finish before the shared state is reset.
        until { HenHttp.getClient().dispatcher.runningCallsCount() == 0 }
        HttpStorage.lineList = HenLineList(listOf(L1))
        StorageManager.clearEvent()
    }

    private fun until(done: () -> Boolean) {
        // At least 1000 × 5 ms = 5 s of sleep before it gives up.
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    // null on onSuccess, the error on onFail; a callback off the main thread fails the test
    private fun call(block: (HenHttpCallback) -> Unit): Throwable? {
        val result = CompletableFuture<Throwable?>()
        block(object : HenHttpCallback {
            override fun onSuccess() { result.complete(null) }
            override fun onFail(e: Throwable) {
                // An onFail off the main thread completes exceptionally, so get() throws and the
                // test fails.
                if (Looper.myLooper() == Looper.getMainLooper()) result.complete(e)
                else result.completeExceptionally(AssertionError("onFail off the main thread", e))
            }
        })
        until { result.isDone }
        return result.get()
    }

    private fun init(): Boolean {
        val result = CompletableFuture<Boolean>()
        ConduitManager.init(object : HenInitListener {
            override fun onCallBack(isSuccess: Boolean, msg: String) { result.complete(isSuccess) }
        })
        until { result.isDone }
        return result.get()
    }

    /**
     * Ids of the events the server received after the first since events.
     */
    private fun sent(since: Int) = server.events.drop(since).map { it.id }

    @Test
    fun initTakesLinesFromTheConfigsTxtDomainsOnTheNextStart() {
        // With no remote domains and no lines, the first init must still succeed.
        HttpStorage.txtRemote = HenDomainTxtList()
        HttpStorage.lineList = HenLineList()
        assertTrue(init() && HenConfigure.hasInit())
        // The test waits until the config has filled txtRemote, then inits again so that loadLines
        // tries those domains.
        until { HttpStorage.txtRemote.list.isNotEmpty() }
        assertTrue(init())
        // none.example has no TXT records, so the next domain gives the lines
        assertEquals(listOf(L1, L2), HttpStorage.lineList.list)
        assertEquals("txt.example", HttpStorage.lastTxtDomain)
    }

    @Test
    fun regGuestAndRegUserStoreTheServersUser() {
        // Both registration routes must store the server's userId and token for that id.
        for ((id, reg) in listOf("guest" to ConduitManager::regGuest, "member" to ConduitManager::regUser)) {
            assertNull(call { reg(id, it) })
            val user = server.users.getValue(id)
            assertEquals(listOf(user.userId, user.token), listOf(UserStorage.userId, UserStorage.token))
        }
    }

    @Test
    fun eventIsSentWithTheUsersToken() {
        call { ConduitManager.regGuest("guest", it) }
        val since = server.events.size
        assertNull(call { ConduitManager.event("guest", "open", mapOf("k" to 1), it) })
        // The map ext is sent as its JSON text.
        assertEquals(listOf(HenEventItem("open", """{"k":1}""")), server.events.drop(since))
    }

    @Test
    fun failedEventsAreQueuedUpTo16AndResentWithTheNext() {
        call { ConduitManager.regGuest("guest", it) }
        server.down = true
        // 17 failed events (e0 to e16); the queue reaches 16 at e15 and stays at 16 when e16
        // fails.
        for (i in 0..16) {
            assertNotNull(call { ConduitManager.event("guest", "e$i", it) })
            until { StorageManager.getEvents().size == minOf(i + 1, 16) }
        }
        server.down = false
        val since = server.events.size
        assertNull(call { ConduitManager.event("guest", "next", it) })
        // After recovery, "next" carries the 16 queued events ahead of it. e16 is not among them,
        // and the queue ends empty.
        assertEquals((0..15).map { "e$it" } + "next", sent(since))
        assertTrue(StorageManager.getEvents().isEmpty())
    }

    @Test
    fun eventOutsideTheReportingWindowIsDroppedUnlessEventsAreQueued() {
        call { ConduitManager.regGuest("guest", it) }
        // Backdates creation to one day past userMaxDays at 86,400,000 ms per day; with a limit of
        // 7 that is 8 × 86,400,000 = 691,200,000 ms ago.
        UserStorage.userCreatedAt = System.currentTimeMillis() - (HttpStorage.userMaxDays + 1) * 86_400_000L
        val since = server.events.size
        // The call still succeeds, but nothing reaches the server.
        assertNull(call { ConduitManager.event("guest", "late", it) })
        assertEquals(emptyList<String>(), sent(since))
        StorageManager.saveEvent("queued", 1L, "")
        // With one event queued, the late event is sent after it.
        assertNull(call { ConduitManager.event("guest", "late", it) })
        assertEquals(listOf("queued", "late"), sent(since))
    }

    @Test
    fun linesAreTriedLastGoodFirstThenInOrderAndEveryFailureGivesDomainCountException() {
        HttpStorage.lineList = HenLineList(listOf(DEAD, L1, L2))
        // Order tried is L2, DEAD, L1; L2 answers first and stays last good.
        HttpStorage.lastLineId = L2
        assertNull(call { ConduitManager.regGuest("guest", it) })
        assertEquals(L2, HttpStorage.lastLineId)
        HttpStorage.lastLineId = DEAD
        // Order tried is DEAD, L1, L2; DEAD's failure falls through to L1, which becomes last
        // good.
        assertNull(call { ConduitManager.regGuest("guest", it) })
        assertEquals(L1, HttpStorage.lastLineId)
        HttpStorage.lineList = HenLineList(listOf(DEAD))
        // With DEAD as the only line, every attempt fails and the callback gets
        // DomainCountException.
        assertTrue(call { ConduitManager.regGuest("guest", it) } is DomainCountException)
    }

    @Test
    fun dnsLookupsLeaveNoIdleThreads() {
        // Counts threads with the default pool-N-thread-M names; the thread count must fall back
        // to its earlier value after three lookups.
        fun poolThreads() = Thread.getAllStackTraces().keys.count { it.name.matches(Regex("pool-\\d+-thread-\\d+")) }
        val before = poolThreads()
        repeat(3) { DnsTimeOut().lookup("localhost") }
        until { poolThreads() <= before }
    }

    @Test
    fun callersRequestIsSignedAndDecoded() {
        val result = CompletableFuture<HenNullResult<HenConfig>>()
        // typeOf passes the full generic type so that the response decodes into
        // HenNullResult<HenConfig>.
        HenHttp.get<HenNullResult<HenConfig>>("https://api.config-service.example/cache/config.capi", typeOf<HenNullResult<HenConfig>>())
            .result { result.complete(it) }
            .execute()
        until { result.isDone }
        // the stand-in answers code 0 only when the header sign matches
        assertEquals(listOf("none.example", "txt.example"), result.get().data?.txtDomains?.map { it.domain })
    }

    @Test
    fun callsBeforeInitFail() {
        // Clearing the flag must make every call fail with "init fail". The finally block restores
        // it because the flag is shared with the other tests.
        HenConfigure.initDone = false
        try {
            assertEquals("init fail", call { ConduitManager.regGuest("guest", it) }?.message)
            assertEquals("init fail", call { ConduitManager.regUser("guest", it) }?.message)
            assertEquals("init fail", call { ConduitManager.event("guest", "e", it) }?.message)
        } finally {
            HenConfigure.initDone = true
        }
    }
}
