/*
 * Shows a list of employee names in cards and passes taps back to the host through two optional
 * listeners. setData copies the given list into the adapter's own list and redraws every row.
 * onBindViewHolder then wires each row's name text and delete icon to the listeners, passing that
 * row's position and employee id. A listener can be set or replaced at any time, because each
 * click reads whichever listener is current.
 */
package com.pelnemex.sheet.employer

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelnemex.sheet.R
import com.pelnemex.sheet.newModel.getEmployee.GetEmployeeLoginModel

class EmployeeNameAdapter(val context: Context) :
    RecyclerView.Adapter<EmployeeNameAdapter.EmployeeNameViewHolder>() {
    /**
     * The adapter keeps its own copy, so later changes to the caller's list are not shown until
     * setData is called again.
     */
    private var empList: ArrayList<GetEmployeeLoginModel> = ArrayList()

    private var mOnItemClickListener: OnItemClickListener? = null

    private var mOnDeleteItemClickListener: OnDeleteItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, userId: String?, name: String?)
    }

    interface OnDeleteItemClickListener {
        fun onDeleteItemClick(position: Int, empId: String?)
    }

    inner class EmployeeNameViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var imgshow: ImageView = view.findViewById(R.id.imgshow)
        var ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        var tvEmployeeName: TextView = view.findViewById(R.id.tvEmployeeName)
        var cvEmpName: CardView = view.findViewById(R.id.cvEmpName)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmployeeNameViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_emp_name, parent, false)
        return EmployeeNameViewHolder(view)
    }

    override fun getItemCount() = empList.size

    /**
     * The click lambdas capture position when the row is bound, so a click reports the position
     * the row had at its last bind.
     */
    override fun onBindViewHolder(holder: EmployeeNameViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val employeeModel = empList[position]

        holder.tvEmployeeName.text = employeeModel.fullName
        // The tap is ignored while no item listener is set; the delete icon below behaves the same
        // way.
        holder.tvEmployeeName.setOnClickListener { view ->
            mOnItemClickListener?.onItemClick(view, position, employeeModel.id, employeeModel.fullName)
        }
        holder.ivDelete.setOnClickListener {
            mOnDeleteItemClickListener?.onDeleteItemClick(position, employeeModel.id)
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }

    fun setOnDeleteItemClickListener(onDeleteItemClickListener: OnDeleteItemClickListener?) {
        mOnDeleteItemClickListener = onDeleteItemClickListener
    }

    /**
     * Clearing before adding makes repeated calls replace the rows rather than append to them. The
     * full notify rebinds every row, which refreshes the positions captured in the click lambdas.
     */
    fun setData(employeeList: ArrayList<GetEmployeeLoginModel>) {
        empList.clear()
        empList.addAll(employeeList)
        notifyDataSetChanged()
    }

}
