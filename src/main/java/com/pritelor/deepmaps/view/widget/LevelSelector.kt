/*
 * A LinearLayout shows the current level label and opens a popup list of levels when tapped.
 * setConfig must be called first, because it inflates the layout and supplies the config used by
 * the label and the item text. Assigning a different levels list rebuilds the popup and installs
 * the click handler. Picking an item emits its level through getObservable and dismisses the
 * popup, and each open emits -1 on onOpenObservable. Setting selectedLevel updates the label, and
 * the adapter highlights the matching row.
 */
package com.pritelor.deepmaps.view.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritelor.deepmaps.Colors
import com.pritelor.deepmaps.DeepMapConfig
import com.pritelor.deepmaps.Dimens
import com.pritelor.deepmaps.Ids
import com.pritelor.deepmaps.Layouts
import com.selbero.azimov.util.ColorUtil
import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable

/**
 * A custom view for display available levels, it handles which level to display.
 */
internal class LevelSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle) {

    /**
     * Set only by setConfig; setting selectedLevel earlier throws
     * UninitializedPropertyAccessException, because levelText and config are then uninitialised.
     */
    private lateinit var config: DeepMapConfig

    private lateinit var levelText: TextView

    /**
     * Carries levels chosen in the popup; callers only see it as an Observable through
     * getObservable.
     */
    private val observable: PublishSubject<Int> = PublishSubject.create()
    val onOpenObservable: PublishSubject<Int> = PublishSubject.create()

    /**
     * A list of levels being represented
     */
    var levels: List<Int> = ArrayList<Int>()
        set(values) {
            // Uses list equality, so assigning an equal list keeps the existing popup; every real
            // change builds a new popup, adapter and click listener.
            if (values != field) {
                field = values
                showPopup()
            }
        }

    /**
     * The currently selected level
     */
    var selectedLevel: Int = 0
        set(value) {
            // No equality check, so the label is refreshed on every assignment, even of the same
            // value.
            field = value
            updateLevelText(value)
        }

    fun getObservable(): Observable<Int> = observable

    fun setConfig(config: DeepMapConfig) {
        this.config = config

        val inflater = LayoutInflater.from(context)
        inflater.inflate(Layouts.map_level_selector, this, true)

        levelText = findViewById(Ids.txt_level)
        levelText.setTextColor(ColorUtil.getColor(context, Colors.deepmaps_bottom_bar_text_color))

        val arrow = findViewById<ImageView>(Ids.up_arrow)
        arrow.setColorFilter(ColorUtil.getColor(context, Colors.deepmaps_level_selector_label_color))
    }

    private fun showPopup() {
        val adapter = LevelAdapter(context, levels)
        val contentView: RecyclerView = LayoutInflater.from(context).inflate(
                Layouts.level_selector_popup, null) as RecyclerView
        contentView.adapter = adapter
        contentView.layoutManager = LinearLayoutManager(context)

        // The measured width and height feed both the popup height cap and the horizontal offset
        // below.
        contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        val maxHeight = resources.getDimension(Dimens.deepmaps_level_select_max_height)
        val maxHeightInt = maxHeight.toInt()

        // we compute the desired height
        var selectorPopupHeight = contentView.measuredHeight

        // The list's natural height is capped: for example, content measuring 600px with a 400px
        // maximum gives a 400px popup.
        if (selectorPopupHeight > maxHeightInt) {
            selectorPopupHeight = maxHeightInt
        }

        //Create the Popup Window
        val popupWindow = PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
                selectorPopupHeight, true).apply {
            isOutsideTouchable = true
        }

        // we set the listener
        adapter.setOnLevelClickListener(object : OnLevelClickListener {
            override fun onItemClick(view: View, position: Int) {
                // we emit the level
                emitLevel(levels[position])
                popupWindow.dismiss()
            }
        })

        val menuMargin = resources.getDimension(
                Dimens.deepmaps_level_select_horizontal_margin).toInt()

        // we set the onclick listener
        setOnClickListener {
            onOpenObservable.onNext(-1)
            val anchor = this@LevelSelector
            // Right-aligns the popup inside the anchor: for example, anchor width 300, content
            // width 120, margin 16 and end padding 8 give xPos 156. The y offset of minus the
            // anchor height plus the popup height places the popup above the anchor instead of
            // below it.
            var xPos = anchor.width - contentView.measuredWidth - menuMargin
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                xPos -= anchor.paddingEnd
            } else {
                xPos -= anchor.paddingRight
            }
            popupWindow.showAsDropDown(this, xPos,
                    -(anchor.height + popupWindow.height), Gravity.START or Gravity.TOP)
            // Rebinding on each open makes the highlight follow the current selectedLevel.
            adapter.notifyDataSetChanged()
        }
    }

    private fun emitLevel(level: Int) {
        observable.onNext(level)
    }

    private fun updateLevelText(level: Int) {
        val label = config.selectedLabel(level)
        levelText.text = label
    }

    interface OnLevelClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Inner, so binding can read the outer config, levels and selectedLevel.
     */
    inner class LevelAdapter(private val mContext: Context, private val data: List<Int>
                             ) : RecyclerView.Adapter<LevelAdapter.LevelViewHolder>() {

        private var listener: OnLevelClickListener? = null

        inner class LevelViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val textView: TextView = view as TextView

            init {
                // The position is read at click time, so it follows the holder's current binding.
                textView.setOnClickListener { listener?.onItemClick(it, adapterPosition) }
            }

        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: LevelViewHolder, position: Int) {
            val levelItem = data[position]
            val item = holder.textView

            // we bind the level
            item.text = config.itemLabel(levelItem)

            val itemLevel = levels[position]
            // Both branches set text and background colors, so a recycled row never keeps a
            // previous highlight.
            if (itemLevel == selectedLevel) {
                val textColor = ColorUtil.getColor(context,
                        Colors.deepmaps_level_selector_selected_text_color)
                val backgroundColor = ColorUtil.getColor(context,
                        Colors.deepmaps_level_selector_selected_background_color)
                item.setTextColor(textColor)
                item.setBackgroundColor(backgroundColor)
            } else {
                item.setTextColor(ColorUtil.getColor(context,
                        Colors.deepmaps_level_selector_unselected_text_color))
                item.setBackgroundColor(ColorUtil.getColor(context,
                        Colors.deepmaps_level_selector_unselected_background_color))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LevelViewHolder {
            val view = LayoutInflater.from(mContext).inflate(Layouts.level_item, parent, false)
            return LevelViewHolder(view)
        }

        fun getOnLevelClickListener(): OnLevelClickListener? {
            return listener
        }

        /**
         * showPopup sets this once per adapter; with no listener, item clicks do nothing.
         */
        fun setOnLevelClickListener(listener: OnLevelClickListener?) {
            this.listener = listener
        }

    }
}
