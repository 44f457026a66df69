/*
 * Looks up every view of the search screen once, when the binding is built from an inflated
 * LinearLayout root. The toolbar, search panel and result panel are wrapped in their own bindings,
 * and four ad slot layouts are held as plain views.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cydaren.scrabbleexpert.R

/**
 * View binding of res/layout/activity_search.xml; the included layouts are nested bindings.
 */
class ActivitySearchBinding private constructor(val root: LinearLayout) {
    /**
     * The roots of the included layouts are found by their include ids and then bound, so the
     * nested bindings share this root's view tree.
     */
    val toolbarLayout: ToolbarLayoutBinding = ToolbarLayoutBinding.bind(root.findViewById(R.id.toolbar_layout))
    val messageLayout: LinearLayout = root.findViewById(R.id.message_layout)
    val messageIcon: ImageView = root.findViewById(R.id.message_icon)
    val messageText: TextView = root.findViewById(R.id.message_text)
    val messageButton: Button = root.findViewById(R.id.message_button)
    val adLayout1: LinearLayout = root.findViewById(R.id.ad_layout1)
    val searchPanel: SearchPanelBinding = SearchPanelBinding.bind(root.findViewById(R.id.search_panel))
    val adLayout2: LinearLayout = root.findViewById(R.id.ad_layout2)
    val statusText: TextView = root.findViewById(R.id.status_text)
    val adLayout3: LinearLayout = root.findViewById(R.id.ad_layout3)
    val resultPanel: ResultPanelBinding = ResultPanelBinding.bind(root.findViewById(R.id.result_panel))
    val adLayout4: LinearLayout = root.findViewById(R.id.ad_layout4)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySearchBinding {
            // Inflated with no parent and not attached, so the caller must set root as the content
            // view; the cast fails if the layout's root is not a LinearLayout.
            return ActivitySearchBinding(inflater.inflate(R.layout.activity_search, null, false) as LinearLayout)
        }
    }
}
