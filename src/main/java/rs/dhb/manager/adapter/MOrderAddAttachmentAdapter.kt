/*
 * RecyclerView adapter that lists upload attachments and shows one placeholder row when the list
 * is empty. The list lives in the public data field. addData and remove change it and refresh
 * everything. The placeholder is the view given to setEmptyView, so that call must come before the
 * list is first laid out while empty. Clicks on delete and reupload reach the listener set by
 * setOnItemChildClickListener, together with the row position.
 */
package rs.dhb.manager.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rs.dhb.R
import com.rs.dhb.order.bean.OrderUploadBean

class MOrderAddAttachmentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val data = ArrayList<OrderUploadBean>()
    private var emptyView: View? = null
    private var childClickListener: ((MOrderAddAttachmentAdapter, View, Int) -> Unit)? = null

    /**
     * A full refresh is needed: going from zero items to one keeps the count at 1 but swaps the
     * placeholder for a real row.
     */
    fun addData(item: OrderUploadBean) = data.add(item).also { notifyDataSetChanged() }

    fun remove(position: Int) = data.removeAt(position).also { notifyDataSetChanged() }

    fun setEmptyView(layoutResId: Int, parent: ViewGroup) {
        emptyView = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
    }

    fun setOnItemChildClickListener(listener: (adapter: MOrderAddAttachmentAdapter, view: View, position: Int) -> Unit) {
        childClickListener = listener
    }

    override fun getItemCount() = if (data.isEmpty()) 1 else data.size

    override fun getItemViewType(position: Int) = if (data.isEmpty()) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) return object : RecyclerView.ViewHolder(emptyView!!) {}
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order_attachment, parent, false)
        val holder = object : RecyclerView.ViewHolder(view) {}
        for (id in intArrayOf(R.id.imgViewDelete, R.id.tvReupload)) {
            // The position is read at click time, so a row that moved after binding still reports
            // where it is now.
            view.findViewById<View>(id).setOnClickListener { childClickListener?.invoke(this, it, holder.adapterPosition) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The placeholder row has nothing to bind.
        if (data.isEmpty()) return
        val status = data[position].getStatus()
        val view = holder.itemView
        view.findViewById<TextView>(R.id.tvName).text = data[position].getOldName()
        // Status 1 to 3 picks the uploading, uploaded or failed text; status 3, for example, gives
        // index 2 and also shows the reupload button.
        view.findViewById<TextView>(R.id.tvStatus).text = arrayOf("上传中", "已上传", "上传失败")[status - 1]
        view.findViewById<View>(R.id.tvReupload).visibility = if (status == 3) View.VISIBLE else View.GONE
    }
}
