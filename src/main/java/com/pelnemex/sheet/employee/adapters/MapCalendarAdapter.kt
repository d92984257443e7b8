/*
 * Shows a strip of calendar cells, where each MyCalendar item appears as day and date text in a
 * calendar_row one-eighth of the screen wide. Exactly one position is painted orange and all the
 * others graydark. selectedItem starts at 21, so that position is highlighted before any tap.
 * Tapping a cell moves the highlight and rebinds the old and new cells. It then reports the tapped
 * date, month and year to MyCalendarINterface, and also to the OnItemClickListener when one has
 * been set through setOnItemClickListener.
 */
package com.pelnemex.sheet.employee.adapters

import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnemex.sheet.MyWork.MyCalendar
import com.pelnemex.sheet.MyWork.MyCalendarINterface
import com.pelnemex.sheet.R

class MapCalendarAdapter(
    private val mCalendar: List<MyCalendar>,
    private val myCalendarINterface: MyCalendarINterface,
    private val context: Context
) : RecyclerView.Adapter<MapCalendarAdapter.MyViewHolder>() {
    /**
     * Incremented in onViewRecycled every time a holder is handed back for reuse.
     */
    private var recyclecount = 0
    /**
     * Index of the highlighted cell. If the list has 21 or fewer items, no cell is orange until
     * the first tap.
     */
    private var selectedItem = 21
    /**
     * Holds the previous selection only so that row can be rebound back to graydark after a tap.
     */
    private var last_selectedItem = 0
    private var mOnItemClickListener: OnItemClickListener? = null

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tb_day: TextView
        val tb_date: TextView

        init {
            tb_day = view.findViewById<TextView>(R.id.day_1)
            tb_date = view.findViewById<TextView>(R.id.date_1)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(date: String?, month: String?, year: Int?, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.calendar_row, parent, false)
        // For example, on a 1080 px wide display each cell is 1080 / 8 = 135 px wide. Integer
        // division drops any remainder.
        view.layoutParams.width = screenWidth / 8
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, posisiton: Int) {
        val myCalendar = mCalendar[posisiton]
        holder.tb_day.text = myCalendar.day
        holder.tb_date.text = myCalendar.date
        // The color is decided on every bind, so calling notifyItemChanged is what actually
        // repaints the highlight.
        val color = if (posisiton == selectedItem) R.color.orange else R.color.graydark
        holder.tb_date.setTextColor(ContextCompat.getColor(context, color))
        holder.tb_day.setTextColor(ContextCompat.getColor(context, color))
        val finalPosisiton = posisiton
        holder.itemView.setOnClickListener {
            // Saving the old index before overwriting it matters. If 21 is selected and cell 5 is
            // tapped, 21 is rebound graydark and 5 is rebound orange.
            last_selectedItem = selectedItem
            selectedItem = finalPosisiton
            notifyItemChanged(last_selectedItem)
            notifyItemChanged(selectedItem)
            // The interface is always notified, while the optional listener is called only when it
            // is non-null.
            myCalendarINterface.getDateFromMyCalendar(myCalendar.date, myCalendar.month, myCalendar.year)
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onItemClick(
                    myCalendar.date,
                    myCalendar.month,
                    myCalendar.year,
                    finalPosisiton
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return mCalendar.size
    }

    /**
     * The width is recomputed on every read, so each onCreateViewHolder call asks WindowManager
     * for the default display's width in pixels.
     */
    private val screenWidth: Int
        private get() {
            val display =
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val size = Point()
            display.getSize(size)
            return size.x
        }

    override fun onViewRecycled(holder: MyViewHolder) {
        recyclecount++
    }
}
