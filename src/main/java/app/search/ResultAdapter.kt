package app.search

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.cydaren.anagram.GroupSorting
import com.cydaren.anagram.SearchResult
import com.cydaren.anagram.WordSorting
import com.cydaren.anagram.WordUtil
import com.cydaren.scrabbleexpert.DefaultWordSelectListener
import com.cydaren.scrabbleexpert.R

/**
 * Shows a SearchResult as rows for a flexbox list: each group's header on a line of its own,
 * followed by the group's words.
 */
class ResultAdapter(private val result: SearchResult) : RecyclerView.Adapter<ResultAdapter.RowHolder>() {
    class RowHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * One entry per row: the group index and the word index, where the word index is -1 for the
     * group's header. Rebuilt at each notifyDataSetChanged(), on the UI thread, so a layout while a
     * search fills the result in the background never reads the result itself.
     */
    private var rows: List<Pair<Int, Int>>? = null
    private var fontSize = 14
    private var wordClickListener: (String) -> Unit = DefaultWordSelectListener

    /**
     * Only full refreshes rebuild the rows; item-range notifications leave them as they were.
     */
    private val changeObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            rows = buildRows()
        }
    }

    private fun getRows(): List<Pair<Int, Int>> {
        // Built on first use when no notifyDataSetChanged() has run yet.
        return rows ?: buildRows().also { rows = it }
    }

    /**
     * Groups holding word indexes [3, 7] and [1] give (0,-1), (0,3), (0,7), (1,-1), (1,1).
     */
    private fun buildRows(): List<Pair<Int, Int>> {
        val list = ArrayList<Pair<Int, Int>>()
        result.getGroups().forEachIndexed { groupIndex, group ->
            list.add(Pair(groupIndex, -1))
            for (wordIndex in group.items) {
                list.add(Pair(groupIndex, wordIndex))
            }
        }
        return list
    }

    fun setOnWordClickListener(listener: (String) -> Unit) {
        wordClickListener = listener
    }

    /**
     * Only reorders the result; the rows follow at the next notifyDataSetChanged().
     */
    fun setGroupSorting(sorting: GroupSorting) {
        result.sortGroups(sorting)
    }

    /**
     * Only reorders the result; the rows follow at the next notifyDataSetChanged().
     */
    fun setWordSorting(sorting: WordSorting) {
        result.sortWords(sorting)
    }

    /**
     * Applies to rows bound from now on; rows already shown keep their size until rebound.
     */
    fun setFontSize(size: Int) {
        fontSize = size
    }

    /**
     * Observed from here, because stable ids can't be switched on once an observer is registered.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        registerAdapterDataObserver(changeObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        unregisterAdapterDataObserver(changeObserver)
    }

    override fun getItemCount(): Int = getRows().size

    override fun getItemViewType(position: Int): Int =
        if (getRows()[position].second < 0) TYPE_HEADER else TYPE_WORD

    /**
     * A word keeps its index in the result; a header gets a negative id from its group's name.
     */
    override fun getItemId(position: Int): Long {
        // The name's hash taken as unsigned 32 bits gives ids from -1 down to -4294967296, so a
        // header never shares an id with a word, whose id is 0 or more.
        val (groupIndex, wordIndex) = getRows()[position]
        return if (wordIndex < 0) {
            -1L - (result.getGroups()[groupIndex].name.hashCode().toLong() and 0xffffffffL)
        } else {
            wordIndex.toLong()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_result, parent, false) as TextView
        val params = view.layoutParams
        // Only a FlexboxLayoutManager's params carry the wrap and basis settings; under another
        // manager a header is laid out like a word.
        if (viewType == TYPE_HEADER && params is FlexboxLayoutManager.LayoutParams) {
            // A header takes the whole width, so it starts a line and its words follow below.
            params.isWrapBefore = true
            params.flexBasisPercent = 1f
        }
        val holder = RowHolder(view)
        // The position is read at click time, so a recycled holder reports the row it shows now.
        view.setOnClickListener { onRowClicked(holder) }
        return holder
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val (groupIndex, wordIndex) = getRows()[position]
        holder.textView.text = if (wordIndex < 0) {
            result.getGroups()[groupIndex].getStyledText()
        } else {
            result.getStyledWord(groupIndex, wordIndex)
        }
        // Set at every bind because holders are reused after setFontSize().
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
    }

    /**
     * Only words are handed on, and only when the word list has definitions.
     */
    private fun onRowClicked(holder: RowHolder) {
        val position = holder.bindingAdapterPosition
        // A holder being removed or awaiting a layout has no position, so its click is dropped.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val wordIndex = getRows()[position].second
        if (wordIndex >= 0 && result.getAllowWordSelection()) {
            wordClickListener(WordUtil.expandDoubleLetters(String(result.getWords()[wordIndex])))
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_WORD = 1
    }
}
