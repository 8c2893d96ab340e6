/*
 * Runs a foreground service that, while a focus block is active, polls usage events about once a
 * second on its own handler thread to find the app in front, and opens a block screen when that
 * app is not allowed. onStartCommand first promotes the service to the foreground, then loads the
 * allowed set, end time and exempt set, and starts the poll loop only once. Each tick checks for
 * expiry, updates the foreground package and hands the block screen to the main thread.
 * finishBlocking and onDestroy stop the worker and report the change through the store's listener,
 * and the static running flag keeps each transition from being reported twice.
 */
package expo.modules.appblocker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * Odak modu motoru. Ön planda başlar, kalıcı bildirim gösterir ve her ~1 sn'de Usage Access
 * üzerinden ön plandaki uygulamayı izler. İzin verilmeyen (allowlist dışı) bir uygulama
 * öne geçerse BlockActivity'yi açar.
 */
class AppBlockerService : Service() {

    /**
     * Handler on the poll thread's looper. Null means no loop is running, which is how
     * onStartCommand avoids starting a second loop on repeated start commands. The poll runnable
     * reschedules through this field, so clearing it ends the loop.
     */
    @Volatile private var worker: Handler? = null
    private var workerThread: HandlerThread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Ön plan olarak kabul edilen son olayın zaman damgası. */
    private var lastEventTime = 0L

    /** Türetilen, anlık ön plan uygulaması (olmasa null). */
    private var currentForegroundPackage: String? = null

    /** Usage Events sorgusunun kaldığı nokta. */
    private var lastQueryEnd = 0L

    /** Son engellenen uygulama. */
    private var lastBlockedPackage: String? = null
    /**
     * Time of the last block-screen launch. tick compares it with RELAUNCH_MS so the same package
     * is shown again at most every 1.5 s.
     */
    private var lastLaunchTime = 0L

    /**
     * These sets are replaced as a whole on each start command, never changed in place, so a
     * volatile reference is enough for the poll thread to see new values.
     */
    @Volatile private var allowedPackages: Set<String> = emptySet()
    @Volatile private var exemptPackages: Set<String> = emptySet()
    /**
     * Block end in epoch milliseconds. tick ends blocking once the current time reaches it.
     */
    @Volatile private var untilEpochMs: Long = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Önce ön plana geç; başarısız olursa engeli kapat.
        if (!goForeground()) {
            // Clears the stored active flag so that isActive reports false when the service could
            // not enter the foreground.
            AppBlockerStore.markInactive(this)
            stopSelf()
            return START_NOT_STICKY
        }

        // Engel aktif değilse veya Usage Access yoksa durdur.
        if (!AppBlockerStore.isActive(this) || !AppBlockerUtils.hasUsageAccess(this)) {
            finishBlocking()
            return START_NOT_STICKY
        }

        // Settings are reloaded on every start command, so starting again after the store changes
        // refreshes a running loop without a new thread. Resetting lastBlockedPackage makes the
        // next blocked app count as a new attempt.
        allowedPackages = AppBlockerStore.allowed(this)
        untilEpochMs = AppBlockerStore.until(this)
        exemptPackages = AppBlockerUtils.exemptPackages(this)
        lastBlockedPackage = null

        if (worker == null) {
            val thread = HandlerThread("AppBlockerPoll").also { it.start() }
            workerThread = thread
            worker = Handler(thread.looper)
            // Geriye dönük ~60 sn tarayarak şu anda zaten ön planda olan uygulamayı yakala.
            lastQueryEnd = System.currentTimeMillis() - 60_000L
            // Reset so that any resumed event in the lookback window can set the foreground
            // package. With the 3 s overlap, the first query covers from 63 s before start until
            // now.
            lastEventTime = 0L
            currentForegroundPackage = null
            worker?.post(pollRunnable)
        }

        val wasRunning = running
        running = true
        // The listener hears only the stopped-to-running transition, so repeated start commands do
        // not notify it again.
        if (!wasRunning) AppBlockerStore.listener?.onStateChange(true)
        // If the system recreates the service, onStartCommand runs again and rereads the store,
        // stopping at once if the block has expired.
        return START_STICKY
    }

    /**
     * Throwables are caught so that one failed tick does not end the loop. The runnable reposts
     * itself through worker, so once stopWorker sets worker to null, no further posts happen.
     */
    private val pollRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                tick()
            } catch (t: Throwable) {
                Log.w(TAG, "poll failed", t)
            }
            worker?.postDelayed(this, POLL_MS)
        }
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // Expiry is handled on the main thread because finishBlocking tears down the poll thread.
        // Until it runs, the loop keeps rescheduling, so finishBlocking can be posted more than
        // once; its running check limits the listener call to once.
        if (now >= untilEpochMs || !AppBlockerStore.isActive(this)) {
            mainHandler.post { finishBlocking() }
            return
        }

        updateForegroundPackage(now)

        // No resumed event has been seen yet, so there is nothing to block.
        val pkg = currentForegroundPackage ?: return

        // Asla bloklama: bizim uygulama (aksi hâlde kendi engel ekranımızı bloklardık),
        // izin verilenler ve sabit istisnalar.
        if (pkg == packageName || pkg in allowedPackages || pkg in exemptPackages) {
            // Clearing this means going back to a blocked app after an allowed one counts as a new
            // attempt, which increments the count and can alert again.
            lastBlockedPackage = null
            return
        }

        // Aynı uygulama için engel ekranını RELAUNCH_MS dolmadan yeniden açma.
        val samePackage = pkg == lastBlockedPackage
        // Example: X is blocked at t=10000. A tick at 11000 still sees X, and 1000 < 1500, so it
        // skips. At 12000 the gap is 2000, so the screen opens again without counting.
        if (samePackage && now - lastLaunchTime < RELAUNCH_MS) return

        lastBlockedPackage = pkg
        lastLaunchTime = now
        val label = AppBlockerUtils.appLabel(this, pkg)

        // Sayaç yalnızca yeni bir denemede artar.
        if (!samePackage) {
            // Runs on the poll thread, so onBlocked reaches the listener off the main thread.
            val count = AppBlockerStore.incrementCount(this)
            AppBlockerStore.listener?.onBlocked(count, pkg, label)
        }

        // Activities start on the main thread. The alert notification is sent only for a new
        // attempt, not for repeat launches.
        mainHandler.post { showBlockScreen(label, notify = !samePackage) }
    }

    /** UsageEvents'i tara, şu anki ön planı zaman damgasını kontrol ederek koruyarak al. */
    private fun updateForegroundPackage(now: Long) {
        // Returning early leaves lastQueryEnd unchanged, so the next successful query covers the
        // missed time as well.
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return
        // Sınırdaki olayları kaçırmamak için küçük bir örtüşme.
        val start = lastQueryEnd - EVENT_OVERLAP_MS
        val events = usm.queryEvents(start, now) ?: return
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
            // Örtüşmeden gelen daha eski bir olay güncel ön planı ezmesin.
            if (event.timeStamp >= lastEventTime) {
                lastEventTime = event.timeStamp
                currentForegroundPackage = event.packageName
            }
        }
        lastQueryEnd = now
    }

    private fun showBlockScreen(label: String, notify: Boolean) {
        // finishBlocking may have run between posting and running this, and this check then
        // suppresses a stale block screen.
        if (!running) return
        try {
            startActivity(BlockActivity.intent(this, label, untilEpochMs))
        } catch (e: Exception) {
            Log.w(TAG, "BlockActivity start failed", e)
        }
        // Pencere üzerinde gösterme izni yoksa yeni denemede ayrıca uyarı bildirimi gönder.
        if (!AppBlockerUtils.hasOverlayPermission(this) && notify) postAlert(label)
    }

    // ---------- Bildirimler ----------

    private fun ensureChannels() {
        // Notification channels exist only from Android O. Older versions use the builder without
        // a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Each channel is created only when missing, so repeated notification builds do not
        // re-create it.
        if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ONGOING,
                    "Odak modu (çalışıyor)",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Odak modu açıkken gösterilen kalıcı bildirim."
                    setShowBadge(false)
                },
            )
        }
        if (nm.getNotificationChannel(CHANNEL_ALERT) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ALERT,
                    "Odak modu uyarıları",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Odak modunda engelli bir uygulama açıldığında gösterilir."
                },
            )
        }
    }

    private fun notificationBuilder(channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channel)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }

    private fun buildOngoingNotification(): Notification {
        ensureChannels()
        // Null when the package has no launch activity. The notification then has no tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
        val openPending = launch?.let {
            // Request code 1 keeps this PendingIntent separate from the alert's, which uses code
            // 2.
            PendingIntent.getActivity(
                this,
                1,
                it,
                immutableFlags(),
            )
        }

        // Bitiş zamanı gelecekteyse bildirimde geri sayım kronometresi göster.
        val until = AppBlockerStore.until(this)
        val builder = notificationBuilder(CHANNEL_ONGOING)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("Odak modu açık")
            .setContentText("Diğer uygulamalar çalışma süresi bitene kadar engelleniyor.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
        // The countdown chronometer counts toward until. Once until has passed, no time is shown.
        if (until > System.currentTimeMillis()) {
            builder.setWhen(until)
                .setShowWhen(true)
                .setUsesChronometer(true)
            builder.setChronometerCountDown(true)
        }
        if (openPending != null) builder.setContentIntent(openPending)
        // API 31 lets the foreground notification be shown without the system's usual display
        // delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Bildirimi gecikmesiz göster.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Engelli bir uygulama açıldığında gösterilen yüksek öncelikli uyarı;
     * dokunmak engel ekranını açar.
     */
    private fun postAlert(label: String) {
        try {
            ensureChannels()
            // Because of FLAG_UPDATE_CURRENT and the fixed request code, each alert updates the
            // previous PendingIntent with the latest label.
            val pending = PendingIntent.getActivity(
                this,
                2,
                BlockActivity.intent(this, label, untilEpochMs),
                immutableFlags(),
            )
            // The alert is posted under one fixed ID, so a new alert replaces the earlier one
            // instead of stacking.
            val n = notificationBuilder(CHANNEL_ALERT)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle("Odak modundasın")
                .setContentText("“$label” şu an engelli. Çalışmaya dön!")
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build()
            getSystemService(NotificationManager::class.java)?.notify(ALERT_NOTIFICATION_ID, n)
        } catch (t: Exception) {
            Log.w(TAG, "alert notification failed", t)
        }
    }

    /**
     * Returns false instead of throwing, so onStartCommand can mark the block inactive and stop.
     * From API 34, startForeground must be given a service type.
     */
    private fun goForeground(): Boolean {
        return try {
            val n = buildOngoingNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIFICATION_ID,
                    n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                )
            } else {
                startForeground(NOTIFICATION_ID, n)
            }
            true
        } catch (t: Exception) {
            Log.w(TAG, "startForeground failed", t)
            false
        }
    }

    /**
     * Pending ticks are removed before the thread quits, and worker is cleared so that a tick
     * already running cannot repost itself.
     */
    private fun stopWorker() {
        worker?.removeCallbacksAndMessages(null)
        worker = null
        workerThread?.quitSafely()
        workerThread = null
    }

    /**
     * Marks the store inactive first so a tick or restart in progress sees the block as over, then
     * stops polling, clears any alert and removes the ongoing notification.
     */
    private fun finishBlocking() {
        AppBlockerStore.markInactive(this)
        stopWorker()
        try {
            getSystemService(NotificationManager::class.java)?.cancel(ALERT_NOTIFICATION_ID)
        } catch (_: Exception) {
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (running) {
            running = false
            AppBlockerStore.listener?.onStateChange(false)
        }
    }

    /**
     * Unlike finishBlocking, this does not clear the stored active flag, so a stop through stop()
     * leaves the store state as it was.
     */
    override fun onDestroy() {
        stopWorker()
        if (running) {
            running = false
            AppBlockerStore.listener?.onStateChange(false)
        }
        super.onDestroy()
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents from Android S onward.
     */
    private fun immutableFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    companion object {
        private const val TAG = "AppBlockerService"
        private const val CHANNEL_ONGOING = "focus_blocker"
        private const val CHANNEL_ALERT = "focus_blocker_alert"
        private const val NOTIFICATION_ID = 46101
        private const val ALERT_NOTIFICATION_ID = 46102
        private const val POLL_MS = 1000L
        private const val EVENT_OVERLAP_MS = 3_000L
        private const val RELAUNCH_MS = 1_500L

        /**
         * Shared process-wide and written only by the service, so other code can check whether
         * blocking is running.
         */
        @Volatile
        var running: Boolean = false
            private set

        /**
         * On Android O and later, a service started this way must call startForeground soon, which
         * onStartCommand does first.
         */
        fun start(context: Context) {
            val intent = Intent(context, AppBlockerService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Leads to onDestroy, which stops polling but does not mark the store inactive.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, AppBlockerService::class.java))
        }
    }
}
