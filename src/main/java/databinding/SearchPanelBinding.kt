/*
 * Wraps the search panel that is already inflated and resolves its input field, buttons, two
 * spinners and progress bar once, at construction. bind neither inflates nor attaches, so the view
 * passed in must already hold these ids.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import com.cydaren.scrabbleexpert.R

/**
 * View binding of res/layout/search_panel.xml.
 */
class SearchPanelBinding private constructor(val root: View) {
    val txtSearch: EditText = root.findViewById(R.id.txt_search)
    val btnWildcard: Button = root.findViewById(R.id.btn_wildcard)
    val btnClear: Button = root.findViewById(R.id.btn_clear)
    val btnSearch: Button = root.findViewById(R.id.btn_search)
    val spnSearchType: Spinner = root.findViewById(R.id.spn_search_type)
    val spnSearchSize: Spinner = root.findViewById(R.id.spn_search_size)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)

    companion object {
        fun bind(view: View): SearchPanelBinding = SearchPanelBinding(view)
    }
}
