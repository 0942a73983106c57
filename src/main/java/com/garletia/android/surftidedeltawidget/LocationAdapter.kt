/*
 * Adapter for a ListView location picker with three levels taken from TideDB: level 0 loads areas
 * when constructed, and levels 1 and 2 load the regions or places under a chosen entry through
 * changeData. Each row shows the entry's name, a mark that is hidden at level 2, and a check shown
 * only on the list's checked position. getView assumes its parent is a ListView.
 */
package com.garletia.android.surftidedeltawidget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.garletia.android.tide.TideDB

import java.util.ArrayList

class LocationAdapter(
    context: Context,
    level: Int
) : BaseAdapter() {
    companion object {
        const val TAG = "WidgetLocationAdapter"
    }
    private val layoutInflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val locLevel = level
    /**
     * Rows that TideDB fills in directly through getArea, getRegion or getPlace.
     */
    private var data: MutableList<TideDB.PlaceData> = ArrayList()
    internal var tideDB: TideDB? = TideDB.getInstance(context)

    init {
        if (level == 0) {
            tideDB!!.getArea(data)
        }
    }

    /**
     * Level 1 loads the regions under item.key and level 2 the places. Any other level leaves the
     * data as it is and only refreshes the list.
     */
    fun changeData(item: TideDB.PlaceData){
        if (locLevel == 1) {
            tideDB!!.getRegion(item.key, data)
        } else if (locLevel == 2) {
            tideDB!!.getPlace(item.key, data)
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Reuses a recycled row when one is given and inflates a new one otherwise.
        val itemView: View = convertView ?: layoutInflater!!.inflate(R.layout.location_item, parent, false)

        val nameTV = itemView.findViewById<TextView>(R.id.name)
        val markIV = itemView.findViewById<ImageView>(R.id.mark)
        val checkIV = itemView.findViewById<ImageView>(R.id.check)
        // Throws ClassCastException if the adapter is attached to anything other than a ListView.
        val listView = parent as ListView
        // Compares against the list's single checked position, so at most one row shows the check.
        val checked = listView.checkedItemPosition == position

        markIV.visibility = if (locLevel == 2) View.INVISIBLE else View.VISIBLE
        checkIV.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        nameTV.text = data[position].value
        return itemView
    }
}
