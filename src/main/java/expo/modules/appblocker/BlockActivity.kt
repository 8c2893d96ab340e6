/*
 * The block screen the service opens over an app that is not allowed. It names the blocked app and
 * the time the block ends, and its one button leaves for the home screen. The module has no
 * resources, so the views are built in code.
 */
package expo.modules.appblocker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date

/**
 * Odak modu engel ekranı.
 */
class BlockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val label = intent.getStringExtra(EXTRA_LABEL).orEmpty()
        val until = DateFormat.getTimeFormat(this).format(Date(intent.getLongExtra(EXTRA_UNTIL, 0L)))

        val message = TextView(this).apply {
            text = "“$label” odak modunda engelli.\nEngel $until saatinde bitiyor."
            textSize = 20f
            gravity = Gravity.CENTER
        }
        val home = Button(this).apply {
            text = "Ana ekrana dön"
            setOnClickListener {
                startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                finish()
            }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(48, 48, 48, 48)
                addView(message)
                addView(home)
            },
        )
    }

    companion object {
        private const val EXTRA_LABEL = "label"
        private const val EXTRA_UNTIL = "untilEpochMs"

        /** Started from the service, so the intent needs FLAG_ACTIVITY_NEW_TASK. */
        fun intent(context: Context, label: String, untilEpochMs: Long): Intent =
            Intent(context, BlockActivity::class.java)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_UNTIL, untilEpochMs)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
