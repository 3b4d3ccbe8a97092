/*
 * Fragment form of the countdown screen, with the same 5-to-50-minute wheel and start button. It
 * hides the back icon and shows a cancel control that resets the progress view and returns to the
 * picker. initViews builds the wheel labels and the parallel minuteOptions list, and initData
 * wires the listeners that read that list. initViews must therefore run first, or a selection
 * would index an empty list.
 */
package com.bravevo.withme.module.tomatoclock

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.bravevo.withme.R
import com.bravevo.withme.base.BaseFragment
import com.bravevo.withme.util.Logger
import com.bravevo.withme.util.TimeFormatter
import com.bravevo.withme.UserSession
import com.ui.extensions.loadImageWithCorner
import kotlinx.android.synthetic.main.activity_tomato_clock.*
import org.jetbrains.anko.dip

class TomatoClockFragment : BaseFragment() {

    private var selectedMinutes = 0
    /**
     * Minute value per wheel row, in adapter order: row 0 is 5 and row 9 is 50.
     */
    private val minuteOptions = mutableListOf<Int>() // 分钟选项缓存

    override fun initViews() {
        super.initViews()
        timeView.setCyclic(false)
        val minutes = mutableListOf<String>()
        for (i in 1..10) {
            minutes += (i * 5).toString()
            minuteOptions.add(i * 5)
        }

        timeView.adapter = ArrayWheelAdapter(minutes)
        editTaskLayout.visibility = View.VISIBLE
        taskLayout.visibility = View.GONE

        view?.findViewById<TextView>(R.id.titleTv)?.text = "番茄时钟"
        view?.findViewById<ImageView>(R.id.leftIv)?.visibility = View.GONE
        avatarIv.loadImageWithCorner(UserSession.idol.idolAvatar, radius = requireActivity().dip(4))
        // Keeps the value in step with the default row 0, so an untouched wheel still starts a
        // 5-minute countdown.
        selectedMinutes = minuteOptions[0]
        // Cancel exists only in this fragment and is the way back from the running task to the
        // picker.
        cancelTv.visibility = View.VISIBLE
    }

    override fun initData() {
        super.initData()
        timeView.setCurrentItem(0)
        timeView.setOnItemSelectedListener {
            selectedMinutes = minuteOptions[it]
        }

        startTaskBtn.setOnClickListener {
            Logger.d("任务持续时长：$selectedMinutes")
            // selectedMinutes is at most 50, so the Int part stays small before the Long factor; 5
            // minutes gives 300,000 ms.
            val millis: Long = selectedMinutes * 1000 * 60L
            editTaskLayout.visibility = View.GONE
            taskLayout.visibility = View.VISIBLE

            // Ticks show whole seconds, truncated, and the finish handler writes the zero time
            // directly.
            progressView.startProgress(millis,
                tickHandler = { millisLeft ->
                    leftTimeTv.text = TimeFormatter.formatDuration((millisLeft / 1000).toInt())
                },
                finishHandler = {
                    leftTimeTv.text = "00:00"
                })
        }

        cancelTv.setOnClickListener {
            // Resets the progress view before the picker layout is shown again.
            progressView.resetProgress()
            editTaskLayout.visibility = View.VISIBLE
            taskLayout.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_tomato_clock
    }

}
