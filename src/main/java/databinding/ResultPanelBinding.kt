/*
 * Wraps a result panel view that is already inflated and finds its RecyclerView once; bind neither
 * inflates nor attaches.
 */
package databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.scrabbleexpert.R

/**
 * View binding of res/layout/result_panel.xml.
 */
class ResultPanelBinding private constructor(val root: View) {
    val resultList: RecyclerView = root.findViewById(R.id.result_list)

    companion object {
        fun bind(view: View): ResultPanelBinding = ResultPanelBinding(view)
    }
}
