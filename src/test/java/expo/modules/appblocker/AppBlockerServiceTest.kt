/*
 * Drives AppBlockerService under Robolectric through the same static start and stop calls the app
 * uses, and checks what it shows, counts and reports. setUp installs a labelled game package and a
 * home launcher, and records every listener call into heard; tearDown destroys any service still
 * held and clears the static listener. Each test stores a block with AppBlockerStore, grants Usage
 * Access, starts the service, then feeds ACTIVITY_RESUMED events with toFront and advances the
 * poll thread and main looper with tick. Assertions read started activities, posted notifications,
 * the store's count and active flag, and the exact order of heard.
 */
package expo.modules.appblocker

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Process
import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.Collections
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class AppBlockerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * game is installed but not allowed, notes is the only allowed package, and launcher is
     * resolved as a home app so exemptPackages returns it.
     */
    private val game = "com.example.game"
    private val notes = "com.example.notes"
    private val launcher = "com.example.launcher"
    /**
     * A synchronized list, so listener appends and the test's reads go through one lock even when
     * they run on different threads.
     */
    private val heard = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Kept so tearDown can destroy a service a test left running; tests that destroy it themselves
     * set this to null so it is not destroyed twice.
     */
    private var controller: ServiceController<AppBlockerService>? = null
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        // The label "Oyun" set here is what appLabel returns, so it appears in onBlocked, the
        // alert text and the block screen.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = game
                applicationInfo = ApplicationInfo().apply { packageName = game; nonLocalizedLabel = "Oyun" }
            },
        )
        // exemptPackages queries exactly this home intent, which puts launcher in the exempt set.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = launcher; name = "Home" } },
        )
        // Each call becomes one string, for example "blocked 1 com.example.game Oyun", so tests
        // compare both order and arguments.
        AppBlockerStore.listener = object : AppBlockerStore.Listener {
            override fun onBlocked(count: Int, packageName: String, label: String) {
                heard += "blocked $count $packageName $label"
            }
            override fun onStateChange(blocking: Boolean) {
                heard += "state $blocking"
            }
        }
    }

    @After
    fun tearDown() {
        controller?.destroy()
        // The listener lives on the store object and outlives this instance, so it is cleared to
        // keep later tests from writing into this list.
        AppBlockerStore.listener = null
    }

    /**
     * hasUsageAccess checks this op for the app's own uid and package, and only MODE_ALLOWED
     * counts, so MODE_DEFAULT reads as no access.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode,
    )

    /** Sends the start command as the app would and lets Robolectric run it on a new service. */
    private fun startService(onCreated: (AppBlockerService) -> Unit = {}): AppBlockerService {
        AppBlockerService.start(app)
        // Building the service from the intent that start recorded gives it the same intent the
        // system would deliver.
        val c = Robolectric.buildService(AppBlockerService::class.java, shadowOf(app).nextStartedService).create()
        controller = c
        // Runs between create and startCommand, so a test can set up the service, for example to
        // make startForeground throw, before the start command runs.
        onCreated(c.get())
        c.startCommand(0, 1)
        // The poll thread then runs a tick only when tick() idles it.
        pollLooper()?.let { shadowOf(it).pause() }
        return c.get()
    }

    /**
     * By default the block ends 600_000 ms, ten minutes, after now.
     */
    private fun startBlock(untilEpochMs: Long = System.currentTimeMillis() + 600_000L): AppBlockerService {
        // The block must be stored and active before the start command, or the service stops
        // itself, as refusesToRunWithoutUsageAccessOrActiveBlock shows.
        AppBlockerStore.start(app, listOf(notes), untilEpochMs)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        return startService()
    }

    /**
     * Records a resume event for pkg dated one millisecond ago, as if the user had just brought it
     * to the front.
     */
    private fun toFront(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
            .setTimeStamp(System.currentTimeMillis() - 1).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build(),
    )

    /**
     * Finds the service's poll thread by its name; the isAlive check skips a thread left over from
     * a service that has ended, and null means nothing is polling.
     */
    private fun pollLooper(): Looper? =
        ShadowLooper.getAllLoopers().firstOrNull { it.thread.name == "AppBlockerPoll" && it.thread.isAlive }

    /** Moves the clock one poll on, waits until the poll thread has run the tick, then runs what it posted. */
    private fun tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pollLooper()?.let { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ticks until [done] holds, for rules that wait on the real clock; gives up after 10 s. */
    private fun tickUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000L
        while (!done() && System.currentTimeMillis() < deadline) {
            // Sleeps on the wall clock because idleFor moves only Robolectric's looper clock, not
            // System.currentTimeMillis, which the end time and relaunch delay are measured
            // against.
            Thread.sleep(100)
            tick()
        }
    }

    /**
     * Robolectric removes the intent it returns, so each started screen is seen once and null
     * means nothing new was started since the last call.
     */
    private fun nextScreen(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Matches on the alert's title, which keeps the foreground notification, titled "Odak modu
     * açık", out of the result.
     */
    private fun alert(): Notification? = shadowOf(notifications).allNotifications.firstOrNull {
        it.extras.getString(Notification.EXTRA_TITLE) == "Odak modundasın"
    }

    @Test
    fun startGoesForegroundWithCountdownAndReportsOnce() {
        val until = System.currentTimeMillis() + 600_000L
        val service = startBlock(until)
        // A second start command must not report "state true" again, so heard still holds a single
        // entry.
        controller!!.startCommand(0, 2)

        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("Odak modu açık", ongoing.extras.getString(Notification.EXTRA_TITLE))
        // The notification's when is the block end and count-down is on, so its chronometer counts
        // down to until.
        assertEquals(until, ongoing.`when`)
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
        assertTrue(AppBlockerService.running)
        assertEquals(listOf("state true"), heard)
    }

    @Test
    fun blocksAppNotAllowedAndCountsTheAttempt() {
        startBlock()
        toFront(game)
        tick()

        val screen = nextScreen()!!
        assertEquals(BlockActivity::class.java.name, screen.component!!.className)
        assertTrue(screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1, AppBlockerStore.count(app))
        // The first blocked attempt makes the count 1 and reports the app's label, after the
        // earlier state report.
        assertEquals(listOf("state true", "blocked 1 $game Oyun"), heard)
    }

    @Test
    fun sameAppIsShownAgainOnlyAfterRelaunchDelayWithoutCountingOrAlerting() {
        // Without the overlay permission the first block posts an alert, which lets the test show
        // that the repeat posts none.
        ShadowSettings.setCanDrawOverlays(false)
        val startedAt = System.currentTimeMillis()
        startBlock()
        toFront(game)
        tick()
        assertNotNull(nextScreen())
        assertNotNull(alert())
        // Cleared so that a second alert from the repeat would be found by alert().
        notifications.cancelAll()

        // An immediate second tick with game still in front starts no screen.
        tick()
        assertNull(nextScreen())

        var again: Intent? = null
        tickUntil { nextScreen().also { again = it } != null }
        assertNotNull(again)
        // The repeat may not come sooner than 1_500 ms after the block started, and it neither
        // counts nor reports again.
        assertTrue(System.currentTimeMillis() - startedAt >= 1_500L)
        assertEquals(1, AppBlockerStore.count(app))
        assertNull(alert())
        assertEquals(listOf("state true", "blocked 1 $game Oyun"), heard)
    }

    @Test
    fun allowedOwnAndExemptAppsPassAndGoingBackCountsAsNewAttempt() {
        startBlock()
        toFront(game)
        tick()
        nextScreen()
        // Each of notes, this app, the launcher and the system UI passes without a screen, while
        // going back to game counts as a new attempt: the count is 2 after notes (i = 0) and 5
        // after the system UI (i = 3).
        for ((i, pkg) in listOf(notes, app.packageName, launcher, "com.android.systemui").withIndex()) {
            toFront(pkg)
            tick()
            assertNull(pkg, nextScreen())
            toFront(game)
            tick()
            assertNotNull(pkg, nextScreen())
            assertEquals(pkg, i + 2, AppBlockerStore.count(app))
        }
    }

    @Test
    fun alertIsPostedOnlyWithoutOverlayPermission() {
        // With the overlay permission the screen opens and no alert is posted.
        ShadowSettings.setCanDrawOverlays(true)
        startBlock()
        toFront(game)
        tick()
        assertNotNull(nextScreen())
        assertNull(alert())

        ShadowSettings.setCanDrawOverlays(false)
        // Going through notes first makes the return to game a new attempt, not a repeat held back
        // by the relaunch delay.
        toFront(notes)
        tick()
        toFront(game)
        tick()
        val alert = alert()!!
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("Oyun"))
        // Tapping the alert opens the block screen.
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(BlockActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun endsOnTimeAndReportsTheEndOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        // The block ends one second after it starts.
        val service = startBlock(System.currentTimeMillis() + 1_000L)
        toFront(game)
        tick()
        assertNotNull(alert())

        tickUntil { !AppBlockerService.running }
        // One more tick runs whatever the ending posted to the main thread.
        tick()
        controller!!.destroy()
        controller = null

        assertFalse(AppBlockerService.running)
        assertFalse(AppBlockerStore.isActive(app))
        // Ending the block removes the alert and stops the foreground notification and the
        // service.
        assertNull(alert())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(listOf("state true", "blocked 1 $game Oyun", "state false"), heard)
    }

    @Test
    fun stopEndsPollingButLeavesTheStoreActive() {
        startBlock()
        val poll = pollLooper()!!.thread
        AppBlockerService.stop(app)
        assertEquals(AppBlockerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller!!.destroy()
        controller = null

        // Waits up to 5 s for the poll thread to end after destroy.
        poll.join(5_000L)
        assertFalse(poll.isAlive)
        assertFalse(AppBlockerService.running)
        assertTrue(AppBlockerStore.isActive(app))
        assertEquals(listOf("state true", "state false"), heard)
    }

    @Test
    fun refusesToRunWithoutUsageAccessOrActiveBlock() {
        AppBlockerStore.start(app, listOf(notes), System.currentTimeMillis() + 600_000L)
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val noAccess = startService()
        assertTrue(shadowOf(noAccess).isStoppedBySelf)
        controller!!.destroy()

        usageAccess(AppOpsManager.MODE_ALLOWED)
        AppBlockerStore.markInactive(app)
        val inactive = startService()
        assertTrue(shadowOf(inactive).isStoppedBySelf)
        assertNull(pollLooper())
        assertFalse(AppBlockerService.running)
        assertTrue(heard.isEmpty())
    }

    @Test
    fun failedForegroundStartMarksTheBlockInactive() {
        AppBlockerStore.start(app, listOf(notes), System.currentTimeMillis() + 600_000L)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // startForeground throws before the start command runs, and the service is expected to
        // stop itself and mark the block inactive.
        val service = startService { shadowOf(it).setThrowInStartForeground(IllegalStateException("not allowed")) }

        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(AppBlockerStore.isActive(app))
        assertFalse(AppBlockerService.running)
    }

    @Test
    fun storeReadsTheBlockAndAnExpiredOneAsInactive() {
        val until = System.currentTimeMillis() + 600_000L
        AppBlockerStore.start(app, listOf(notes, game), until)
        AppBlockerStore.incrementCount(app)
        assertTrue(AppBlockerStore.isActive(app))
        assertEquals(until, AppBlockerStore.until(app))
        assertEquals(setOf(notes, game), AppBlockerStore.allowed(app))
        assertEquals(1, AppBlockerStore.count(app))

        // Starting with an end already past reads as inactive and resets the count from 1 to 0.
        AppBlockerStore.start(app, listOf(notes), System.currentTimeMillis() - 1)
        assertFalse(AppBlockerStore.isActive(app))
        assertEquals(0, AppBlockerStore.count(app))
    }

    @Test
    fun blockScreenShowsTheAppAndEndTimeAndLeavesForHome() {
        val until = System.currentTimeMillis() + 600_000L
        startBlock(until)
        toFront(game)
        tick()
        // The activity is built from the intent the service started, so it reads the real label
        // and end-time extras.
        val screen = Robolectric.buildActivity(BlockActivity::class.java, nextScreen()).setup().get()

        // The content view's only child is the LinearLayout, holding the message at index 0 and
        // the button at index 1.
        val views = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val text = (views.getChildAt(0) as TextView).text.toString()
        // The expected time uses the same DateFormat.getTimeFormat the activity uses, so the check
        // holds under any locale's time format.
        assertTrue(text, text.contains("Oyun") && text.contains(DateFormat.getTimeFormat(app).format(Date(until))))
        assertTrue(views.getChildAt(1).performClick())
        val home = nextScreen()!!
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // The button both starts the home intent and finishes the block screen.
        assertTrue(screen.isFinishing)
    }
}
