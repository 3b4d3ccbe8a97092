/*
 * Runs a countdown screen where a wheel offers 5 to 50 minutes in steps of five, and a start
 * button swaps the picker layout for a task layout whose progress view counts down the chosen
 * time. setupViews fills the wheel labels and the parallel minuteOptions list. setupCloseButton
 * wires listeners that index into that list, so the list must be filled before any selection
 * arrives.
 */
package com.bravevo.withme.module.tomatoclock

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.bravevo.withme.R
import com.bravevo.withme.base.BaseActivity
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.TimeFormatter
import com.bravevo.withme.UserSession
import com.ui.extensions.loadImageWithCorner
import kotlinx.android.synthetic.main.activity_tomato_clock.*
import org.jetbrains.anko.dip

class TomatoClockActivity : BaseActivity() {

    private var selectedMinutes = 0
    /**
     * Minute value for each wheel row, in the same order as the adapter strings, so row 3 gives
     * 20.
     */
    private val minuteOptions = mutableListOf<Int>() // 分钟选项缓存

    override fun setupViews() {
        super.setupViews()
        timeView.setCyclic(false)
        val minute = mutableListOf<String>()
        for (i in 1..10) {
            minute += (i * 5).toString()
            minuteOptions.add(i * 5)
        }

        timeView.adapter = ArrayWheelAdapter(minute)
        editTaskLayout.visibility = View.VISIBLE
        taskLayout.visibility = View.GONE

        findViewById<TextView>(R.id.titleTv).text = "番茄时钟"
        findViewById<ImageView>(R.id.leftIv).setImageResource(R.drawable.back)
        avatarIv.loadImageWithCorner(UserSession.idol.idolAvatar, radius = dip(4))
        // Matches the default row 0 (5 minutes), so starting without touching the wheel still uses
        // a valid duration.
        selectedMinutes = minuteOptions[0]
    }

    override fun setupCloseButton() {
        super.setupCloseButton()

        timeView.setCurrentItem(0)
        timeView.setOnItemSelectedListener {
            selectedMinutes = minuteOptions[it]
        }

        startTaskBtn.setOnClickListener {
            Logger.d("任务持续时长：$selectedMinutes")
            // The trailing 60L makes the product Long, so 25 minutes gives 1,500,000 ms.
            val millis: Long = selectedMinutes * 1000 * 60L
            editTaskLayout.visibility = View.GONE
            taskLayout.visibility = View.VISIBLE

            // Each tick truncates the remaining milliseconds to whole seconds, so 90,500 ms is
            // formatted as 90 seconds.
            progressView.startProgress(millis,
                tickHandler = { millisLeft ->
                    leftTimeTv.text = TimeFormatter.formatDuration((millisLeft / 1000).toInt())
                },
                finishHandler = {
                    leftTimeTv.text = "00:00"
                })

        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_tomato_clock
    }

}
