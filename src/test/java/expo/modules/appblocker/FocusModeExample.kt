/*
 * The start: does what the app that holds this module and Android would do, through the real
 * classes, and prints what happens. Not a test: it asserts nothing, and its name keeps it out of
 * the default test run. Run it with: mvn -q test -Dtest=FocusModeExample
 */
package expo.modules.appblocker

import android.app.AppOpsManager
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FocusModeExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val game = "com.example.game"
        val notes = "com.example.notes"
        // The game's label "Oyun" is what the listener prints and what the block screen extra
        // carries.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = game
                applicationInfo = ApplicationInfo().apply { packageName = game; nonLocalizedLabel = "Oyun" }
            },
        )

        AppBlockerStore.listener = object : AppBlockerStore.Listener {
            override fun onBlocked(count: Int, packageName: String, label: String) =
                println("listener: onBlocked(count=$count, $packageName, \"$label\")")
            override fun onStateChange(blocking: Boolean) = println("listener: onStateChange($blocking)")
        }
        // A five-minute block (5 * 60_000 ms) that allows only notes.
        AppBlockerStore.start(app, listOf(notes), System.currentTimeMillis() + 5 * 60_000L)
        AppBlockerService.start(app)
        // Usage Access is granted before the service is created, because without it the start
        // command stops the service.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        // The service is built from the intent start recorded and runs its start command once.
        val controller = Robolectric.buildService(AppBlockerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        println("notification: " + shadowOf(controller.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        // game should open the block screen and raise the count, notes should pass, so its loop
        // runs until the deadline.
        for (pkg in listOf(game, notes)) {
            shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                    .setTimeStamp(System.currentTimeMillis())
                    .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build(),
            )
            // Let the poll thread see the event, then run what it posted to the main thread.
            val deadline = System.currentTimeMillis() + 3_000L
            // Waits on the wall clock for up to 3 s, because the poll thread runs on its own and
            // posts to the main thread at an unknown moment.
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                // Moves the main looper 200 ms on and runs what the poll thread posted.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                // Taking the started activity removes it, so one block screen is printed once and
                // the loop ends.
                val screen = shadowOf(app).nextStartedActivity ?: continue
                println("block screen: " + screen.getStringExtra("label"))
                break
            }
            println("in front: $pkg, count: ${AppBlockerStore.count(app)}")
        }

        // Stop and destroy end polling, so running prints false while isActive still prints true.
        AppBlockerService.stop(app)
        controller.destroy()
        println("running: ${AppBlockerService.running}, isActive: ${AppBlockerStore.isActive(app)}")
    }
}
