/*
 * Wraps the included toolbar layout and finds its Toolbar once; bind only wraps a view the caller
 * has already inflated.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.cydaren.scrabbleexpert.R

/**
 * View binding of res/layout/toolbar_layout.xml.
 */
class ToolbarLayoutBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)

    companion object {
        fun bind(view: View): ToolbarLayoutBinding = ToolbarLayoutBinding(view)
    }
}
