/*
 * Hosts a letter search screen: the user types letters, picks a search type and a word size, and
 * the query is checked and handed to an AnagramEngine. Results appear in a wrapping flexbox list.
 * Search input flows from the panel listeners through verifyLetters into runSearch, and the
 * outcome returns through onSearchFinished, which redraws the list and reports a status. The sort
 * indices, font size and engine settings are shared state: preferences, the display options dialog
 * and saved instance state all write them, and refreshAdapters pushes them to the list. onCreate
 * must create the engine in setupViews before applyPreferences reads settings into it.
 */
package app.search

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.preference.PreferenceManager

import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.cydaren.anagram.AnagramEngine
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.anagram.GroupSorting
import com.cydaren.anagram.SearchType
import com.cydaren.anagram.WordGames
import com.cydaren.anagram.WordList
import com.cydaren.anagram.WordSorting
import com.cydaren.anagram.WordUtil
import com.cydaren.scrabbleexpert.R
import com.cydaren.scrabbleexpert.SettingsActivity
import com.warkiz.widget.IndicatorSeekBar

import databinding.ActivitySearchBinding

import java.util.Locale

import util.AsyncContext
import util.HelpManager
import util.StartupHelper
import util.cancelable
import util.doAsync
import util.logEvent
import util.message
import util.negativeButton
import util.positiveButton
import util.show
import util.showToast
import util.showToastRes
import util.singleChoiceItems
import util.title
import util.uiThread
import util.upgradeManager

/**
 * Abstract base whose protected members (size limits, searchType, readyCallback, setWordSizes,
 * showMessage, logAndShow) are open to a concrete activity, while the search flow itself stays
 * private here.
 */
abstract class SearchActivity : AppCompatActivity() {
    /**
     * Set to true right after finish() is called from the double-press back handler.
     */
    protected var exiting = false
    protected lateinit var engine: AnagramEngine
    private lateinit var mAdapter: ResultAdapter
    /**
     * 0 means no size was chosen. The size listener turns spinner position p > 0 into p + 1, so
     * position 1 gives 2 and position 3 gives 4.
     */
    protected var wordSize = 0
    /**
     * Number of '?' wildcards in the last verified query. It is saved and restored with the
     * instance state.
     */
    private var wildcardCount = 0
    private var defaultFontSize = 0
    private var rememberZoom: Boolean = false
    /**
     * Index into WordSorting.entries. It is read from preferences as text, written by the options
     * dialog and pushed to the adapter by refreshAdapters.
     */
    private var wordSorting: Int = 0
    /**
     * Index into GroupSorting.entries, handled the same way as wordSorting.
     */
    private var lengthSorting: Int = 0
    private var searchMenuVisible = false
    /**
     * Time of the back press that last showed the reminder toast. Starting at 0 puts the first
     * press outside the 5-second window.
     */
    protected var lastBackTime: Long = 0
    /**
     * Limit on the raw length of the search field checked in verifyLetters. The engine's word size
     * is capped at 15 even if this is set higher.
     */
    protected var maxLetters = 15

    /**
     * Highest number of '?' characters that verifyLetters accepts.
     */
    protected var maxWildcards = 99
    protected var searchType = SearchType.BUILD

    private var searchText = ""
    private var language = ""
    private var scoreType = 1
    private var fontSize = 14
    /**
     * Only saved and restored here.
     */
    private var lastZoom = 200
    private var statusMessage = ""
    /**
     * Runs at the end of every search that finishes while the activity is alive, after both
     * success and error.
     */
    protected var readyCallback: () -> Unit = {}

    /**
     * Forwards spinner choices to onSearchTypeSelected, which ignores the position already in use.
     */
    private val searchTypeListener: AdapterView.OnItemSelectedListener = object :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            onSearchTypeSelected(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    private val wordSizeListener: AdapterView.OnItemSelectedListener = object :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // ArrayAdapter item ids equal their positions. Position 0 stays 0, meaning no size,
            // and position p > 0 becomes p + 1, so position 2 gives 3.
            wordSize = id.toInt()
            if (wordSize > 0) {
                wordSize++
            }
            // For types that need only a size, choosing a size starts the search at once through
            // the button. The query therefore passes through verifyLetters exactly as a tap would.
            if (searchType.isOnlySizeRequire()) {
                Log.d("Anagram", "onSizeSelected")
                binding.searchPanel.btnSearch.performClick()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    private val searchClickListener: View.OnClickListener = View.OnClickListener { view ->
        onSearchClicked(view)
    }

    private val wildcardClickListener: View.OnClickListener = View.OnClickListener { view ->
        insertWildcard(view)
    }

    private val clearClickListener: View.OnClickListener = View.OnClickListener { view ->
        clearSearchText(view)
    }

    //*********************************************************************
    // Exit confirmation
    //*********************************************************************
    private val backCallback = object : OnBackPressedCallback(true) {
        // Leaving needs two presses within 5000 ms; a single press only shows a toast and records
        // the time. Example: a press at 10000 shows the toast, and a press at 13000 (a gap of
        // 3000) finishes. A press at 16000 instead (a gap of 6000) shows the toast again.
        override fun handleOnBackPressed() {
            if (System.currentTimeMillis() - lastBackTime > 5000) {
                showToastRes(this@SearchActivity, R.string.press_back_again)
                lastBackTime = System.currentTimeMillis()
            } else {
                finish()
                exiting = true
            }
        }
    }

    //*********************************************************************
//			Preferences Screen
//*********************************************************************
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            this.onActivityResult(result)
        }

    /**
     * Kept in a field so the same instance registered in onCreate can be unregistered in
     * onDestroy.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            this.onPreferenceChanged(preferences, key)
        }

    /**
     * Holds the views of the inflated options layout. createOptionsView builds it and passes it to
     * the OK handler, so saveDisplayOptions can read what the user chose.
     */
    data class DisplayOptions(
        val contentView: View,
        val radioWordSort: RadioGroup,
        val radioLengthSort: RadioGroup,
        val fontSeekBar: IndicatorSeekBar,
        val fontSizeMin: Int,
    )

    /**
     * Inflated on first access. setContentView in onCreate touches it first, and every later view
     * lookup uses this same instance.
     */
    protected val binding by lazy {
        createBinding()
    }

    private fun createBinding(): ActivitySearchBinding {
        return ActivitySearchBinding.inflate(layoutInflater)
    }

    /**
     * Copies stored settings into this activity and the engine. It returns true only when the font
     * size, a sort index, the game type or the highlight color differs from what is in use, so
     * callers redraw only then. Language and dictionary are applied on every call and do not
     * affect the result. The engine must already exist.
     */
    private fun applyPreferences(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // A missing key falls back to "en". A language change only updates the analytics property
        // here.
        val newLanguage = preferences.getString("Language", "en") ?: "en"
        if (language != newLanguage) {
            language = newLanguage
            markLanguageEvent()
        }
        val newWordList = preferences.getString("Dictionary", "")!!
        setWordList(newWordList)

        // RememberZoom is copied on every call and does not count toward the returned flag.
        rememberZoom = preferences.getBoolean("RememberZoom", false)
        // Integer settings are stored as strings. readIntPreference keeps the given default when a
        // value is missing or can't be parsed, so a stored "abc" leaves the current value.
        val newFontSize = readIntPreference("FontSize", defaultFontSize)
        val newScoreType = readIntPreference("ScoreType", scoreType)
        val newWordSorting = readIntPreference("WordSorting", wordSorting)
        val newLengthSorting = readIntPreference("LengthSorting", lengthSorting)
        val highlightColor =
            preferences.getInt("HighlightColor", ContextCompat.getColor(this, R.color.accentColor))

        // The color is sent as hex text including alpha, so 0xFF2196F3 becomes "#ff2196f3".
        Firebase.analytics.setUserProperty("highlight_color", "#" + Integer.toHexString(highlightColor))
        Firebase.analytics.setUserProperty("game_type", WordGames.getName(newScoreType))
        engine.getSearchResult().wordSorting = WordSorting.entries[wordSorting]
        engine.getSearchResult().groupSorting = GroupSorting.entries[lengthSorting]

        // Game type and highlight color are compared with the engine's copies, and the other
        // values with this activity's fields.
        val havePreferenceChanged =
            (newFontSize != fontSize) || (newWordSorting != wordSorting) || (newLengthSorting != lengthSorting) ||
                    (newScoreType != engine.getWordGames().gamesType) || (highlightColor != engine.getSearchResult().highlightColor)

        // All changed values are written together. When nothing differs, nothing is written.
        if (havePreferenceChanged) {
            fontSize = newFontSize
            wordSorting = newWordSorting
            lengthSorting = newLengthSorting
            engine.getWordGames().gamesType = newScoreType
            engine.getSearchResult().gameType = newScoreType
            engine.getSearchResult().highlightColor = highlightColor
        }

        return havePreferenceChanged
    }

    /**
     * Only "Theme" is acted on as soon as it changes. Other keys are picked up by applyPreferences
     * when the settings screen returns RESULT_OK.
     */
    private fun onPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "Theme" -> {
                val theme = preferences.getString("Theme", "light")
                theme?.let { ThemeHelper.applyTheme(theme) }
            }
        }
    }

    /**
     * For each onCreate, exactly one of two things happens: the startup dialog is shown, or
     * StartupHelper.onStartup runs.
     */
    private fun showStartupDialog() {
        val helpManager = HelpManager.getInstance(this)
        if (helpManager.shouldShowStartup()) {
            helpManager.createStartupDialog().show()
        } else {
            StartupHelper.onStartup(this)
        }
    }

    /**
     * Called by settingsLauncher when the settings screen returns. Only RESULT_OK re-reads the
     * preferences, and only a display change redraws the list.
     */
    private fun onActivityResult(result: ActivityResult) {
        Log.d("Anagram", "onActivityResult: $result.resultCode")
        if (result.resultCode == RESULT_OK) {
            val preferenceChanged = applyPreferences()
            Log.d("Anagram", "Display changed : $preferenceChanged, Fon Size : $fontSize")
            if (preferenceChanged) {
                refreshAdapters()
            }
        }
    }

    /**
     * Any exception, such as a NumberFormatException, is swallowed and defaultValue is returned.
     * When the key is absent, getString returns defaultValue as text, so a default of 14 parses
     * back to 14.
     */
    private fun readIntPreference(key: String, defaultValue: Int): Int {
        var result = defaultValue
        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            result = Integer.parseInt(
                preferences.getString(
                    key, defaultValue.toString()
                )!!
            )
        } catch (e: Exception) { }
        return result
    }

    /**
     * Returns the position of the checked button among the group's children. refreshAdapters uses
     * this position directly as an index into the sorting enum entries.
     */
    private fun checkedIndex(group: RadioGroup): Int {
        return group.indexOfChild(group.findViewById(group.checkedRadioButtonId))
    }

    /**
     * Creates the engine and wires the search panel. setupResultList runs only after the engine
     * exists, because the adapter wraps the engine's search result.
     */
    private fun setupViews() {
        // Initialize layout
        setSupportActionBar(binding.toolbarLayout.toolbar)
        val actionBar = supportActionBar
        actionBar?.setTitle(R.string.app_name)
        actionBar?.setLogo(R.drawable.action_bar_logo)

        // Anagram Engine
        engine = AnagramEngine(this)
        // The engine's maximum word size is the smaller of maxLetters and 15: maxLetters 20 gives
        // 15, and 7 gives 7.
        if (maxLetters > 15) {
            engine.setMaxWordSize(15)
        }
        else {
            engine.setMaxWordSize(maxLetters)
        }

        // Results
        setupResultList()

        val statusText = binding.statusText
        val searchPanel = binding.searchPanel

        // Listeners
        searchPanel.btnSearch.setOnClickListener(searchClickListener)
        searchPanel.btnWildcard.setOnClickListener(wildcardClickListener)
        searchPanel.btnClear.setOnClickListener(clearClickListener)

        // Word games
        scoreType = Integer.parseInt(getString(R.string.scoreType_default))

        // Fallback for FontSize when that preference is missing. It is set here so that
        // applyPreferences, which runs after setupViews, can use it.
        defaultFontSize = resources.getInteger(R.integer.font_size_default)

        // Search text filters
        searchPanel.txtSearch.filters = searchPanel.txtSearch.filters + InputFilter.AllCaps()
        // The keyboard's search action acts as a tap on the search button. Other actions return
        // false so the system handles them.
        searchPanel.txtSearch.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchPanel.btnSearch.performClick(); true
            } else {
                false
            }
        }

        // Search Type
        val defaultMode = PreferenceManager.getDefaultSharedPreferences(this).getString("DefaultSearchMode", "")
        searchType = SearchType.fromId(defaultMode)
        val searchTypeValues: Array<String> = resources.getStringArray(R.array.SearchType)
        val searchTypeAdapter: ArrayAdapter<*> =
            ArrayAdapter(this@SearchActivity, android.R.layout.simple_spinner_item, searchTypeValues)
        searchTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        searchPanel.spnSearchType.adapter = searchTypeAdapter
        // The listener is detached while the initial selection is set, then reattached. A later
        // callback for this same position still does nothing, because onSearchTypeSelected
        // compares positions.
        searchPanel.spnSearchType.onItemSelectedListener = null
        searchPanel.spnSearchType.setSelection(searchType.resourcePosition)
        searchPanel.spnSearchType.onItemSelectedListener = searchTypeListener

        // Size
        val sizeValues: Array<String> = if (upgradeManager(this).getEdition() == 1) {
            // Edition 1 uses the WordSizePro array and any other edition uses WordSize. The size
            // listener maps positions to sizes the same way for both.
            resources.getStringArray(R.array.WordSizePro)
        } else {
            resources.getStringArray(R.array.WordSize)
        }
        val wordSizeAdapter =
            ArrayAdapter(this@SearchActivity, android.R.layout.simple_spinner_item, sizeValues)
        wordSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        searchPanel.spnSearchSize.adapter = wordSizeAdapter
        searchPanel.spnSearchSize.onItemSelectedListener = wordSizeListener

        // Status
        statusText.text = ""

        // Check for word lists
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultWordList = preferences.getString("Dictionary", "")
        // When no dictionary is stored: with exactly one list, that list is selected. Otherwise a
        // picker opens that can't be cancelled, so a list must be chosen.
        if (defaultWordList.isNullOrBlank()) {
            if (engine.getWordListCount() == 1) {
                engine.setWordList(engine.getDefaultWordList())
            } else {
                showWordListDialog(false)
            }
        }
    }

    /**
     * Sends a "search" event carrying the word list name, the search type and the verified
     * letters.
     */
    private fun logSearchEvent(searchType: SearchType, sorted: String) {
        val params = Bundle()
        params.putString("content_type", engine.getWordList().getName())
        params.putString("item_id", searchType.toString())
        params.putString("searchLetters", sorted)
        logEvent(this, "search", params)
    }

    private fun onWordSelected(word: String) {
        openDefinition(word)
    }

    private fun setupResultList() {
        // The adapter wraps the engine's search result. Clearing or filling that object and then
        // notifying the adapter is how the list changes.
        mAdapter = ResultAdapter(engine.getSearchResult())
        mAdapter.setHasStableIds(true)

        // Rows that wrap let words of different lengths flow like text, each aligned to the top of
        // its row.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.alignItems = AlignItems.FLEX_START
        binding.resultPanel.resultList.layoutManager = layoutManager

        binding.resultPanel.resultList.adapter = mAdapter
        binding.resultPanel.resultList.setHasFixedSize(true)
        val itemCacheSize = resources.getInteger(R.integer.item_cache_size)
        binding.resultPanel.resultList.setItemViewCacheSize(itemCacheSize)
        mAdapter.setOnWordClickListener { onWordSelected(it) }
    }

    private fun markLanguageEvent() {
        Firebase.analytics.setUserProperty("display_language", language)
    }

    /**
     * Clears the status text and the previous results before a new search, then redraws so the old
     * words disappear at once.
     */
    private fun resetResults() {
        statusMessage = ""
        engine.getSearchResult().clear()
        binding.statusText.text = statusMessage
        mAdapter.notifyDataSetChanged()
    }

    private fun showProgress() {
        binding.searchPanel.progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        binding.searchPanel.progressBar.visibility = View.INVISIBLE
    }

    //******************************************************************************************
    // Display Options
    //******************************************************************************************
    private fun showOptionsDialog() {
        // The view is built first and the OK button saves through saveDisplayOptions. Cancelling
        // the dialog leaves every setting unchanged.
        val options = createOptionsView()
        MaterialAlertDialogBuilder(this).show {
            buildOptionsDialog(options, this)
        }
    }

    private fun buildOptionsDialog(options: DisplayOptions, builder: MaterialAlertDialogBuilder) {
        builder.title(R.string.options_title)
        builder.setView(options.contentView)
        builder.cancelable(true)
        builder.positiveButton(
            R.string.button_ok,
        ) { dialog: DialogInterface ->
            this.saveDisplayOptions(
                options,
                dialog
            )
        }
    }

    private fun createOptionsView(): DisplayOptions {
        val dialogView = LayoutInflater.from(this@SearchActivity).inflate(R.layout.dialog_options_display, null)

        val wordSort = dialogView.findViewById<RadioGroup>(R.id.radio_word_sorting)
        val lengthSort = dialogView.findViewById<RadioGroup>(R.id.radio_length_sorting)
        val fontSize = dialogView.findViewById<IndicatorSeekBar>(R.id.seekbar_font_size)

        // The first and last entries of FontSizeRange bound the seek bar. For example,
        // ["10","14","18"] gives a range of 10 to 18.
        val minMax = resources.getStringArray(R.array.FontSizeRange)
        val minFontSize = minMax[0].toInt()
        val maxFontSize = minMax[minMax.size - 1].toInt()

        // Preselects the current settings. checkRadio casts the child at that index, so the index
        // must name a RadioButton inside the group.
        checkRadio(wordSort, wordSorting)
        checkRadio(lengthSort, lengthSorting)

        fontSize.setMin(minFontSize.toFloat())
        fontSize.setMax(maxFontSize.toFloat())
        fontSize.setProgress(this.fontSize.toFloat())

        return DisplayOptions(dialogView, wordSort, lengthSort, fontSize, minFontSize)
    }

    private fun saveDisplayOptions(
        options: DisplayOptions, dialog: DialogInterface
    ) {
        // Checked positions become the new sort indices, and the seek bar's integer progress
        // becomes the font size.
        val newWordSorting = checkedIndex(options.radioWordSort)
        val newLengthSorting = checkedIndex(options.radioLengthSort)
        val newFontSize = options.fontSeekBar.progress

        // When all three values match the current ones, nothing is stored or redrawn.
        val changed =
            (newWordSorting != wordSorting) || (newLengthSorting != lengthSorting) || (newFontSize != fontSize)
        if (changed) {
            wordSorting = newWordSorting
            lengthSorting = newLengthSorting
            fontSize = newFontSize

            // Save
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // Stored as strings, because readIntPreference reads these keys with getString and
            // parses them.
            preferences.edit().putString("WordSorting", wordSorting.toString())
                .putString("LengthSorting", lengthSorting.toString())
                .putString("FontSize", fontSize.toString()).apply()
            refreshAdapters()
        }
        // The dialog is dismissed whether or not anything changed.
        dialog.dismiss()
    }
    //******************************************************************************************

    private fun openDefinition(word: String) {
        // DefinitionActivity receives the word, a scrabble_mode flag and the current word list's
        // language.
        val intent = Intent(this, DefinitionActivity::class.java)
        intent.putExtra("word", word)
        intent.putExtra("scrabble_mode", true)
        intent.putExtra("lang", engine.getWordList().getLanguage())

        // The definition screen reads its API settings from static fields, so these are copied
        // from Remote Config before each start. They hold whatever the last activated fetch
        // provided.
        DefinitionActivity.word_api_url = Firebase.remoteConfig.getString("word_api_url")
        DefinitionActivity.word_api_key = Firebase.remoteConfig.getString("word_api_key")

        startActivity(intent)
    }

    /**
     * Started from the upgrade button of the message dialog, and closes that dialog afterwards.
     */
    private fun onRestoreConfirmed(dialog: DialogInterface) {
        upgradeManager(this).showUpgrade()
        dialog.dismiss()
    }

    //******************************************************************************************
// User Interaction
    //******************************************************************************************
    private fun onSearchClicked(view: View?) {
        // With showReason true a failed check shows its reason; an empty result means nothing is
        // searched.
        searchText = verifyLetters(true)
        // An empty result means the query was rejected. The " " returned for types that need no
        // input is not empty, so those types still search.
        if (searchText.isNotEmpty()) {
            hideKeyboard()
            startSearch()
        }
    }

    /**
     * Empties only the text field and leaves the results and status untouched.
     */
    private fun clearSearchText(view: View?) {
        binding.searchPanel.txtSearch.text.clear()
    }

    private fun insertWildcard(view: View?) {
        // '?' is inserted at the start of the selection. Any selected text is kept and follows the
        // '?'.
        val cursor = binding.searchPanel.txtSearch.selectionStart
        binding.searchPanel.txtSearch.text!!.insert(cursor, "?")
    }
    //******************************************************************************************

    //******************************************************************************************
// Messages: Toast or Alert dialog
    //******************************************************************************************

    protected open fun showMessage(msg: String) {
        // With an upgrade available, the message appears in a dialog that offers it. Otherwise it
        // goes to the status line and a toast. Limit violations in verifyLetters are reported this
        // way.
        if (upgradeManager(this).isUpgradeAvailable()) {
            MaterialAlertDialogBuilder(this).show {
                buildMessageDialog(msg, this)
            }
        } else {
            showStatus(msg)
        }
    }

    /**
     * OK only closes the dialog; the upgrade button passes control to onRestoreConfirmed.
     */
    private fun buildMessageDialog(msg: String, builder: MaterialAlertDialogBuilder) {
        builder.message(msg)
        builder.negativeButton(R.string.button_ok)
        builder.positiveButton(R.string.button_upgrade) { dialog: DialogInterface -> onRestoreConfirmed(dialog) }
    }

    /**
     * The status text stays until resetResults clears it or a later message replaces it.
     */
    private fun showStatus(msg: String) {
        binding.statusText.text = msg
        showToast(this@SearchActivity, msg)
    }

    /**
     * D = debug, E = error, I = info, V = verbose, W = warning
     */
    protected fun logAndShow(msg: String, level: Char) {
        // Lowercase letters are accepted through uppercaseChar. Any other character writes no log
        // but still shows the status.
        when (level.uppercaseChar()) {
            'D' -> Log.d("Anagram", msg)
            'E' -> Log.e("Anagram", msg)
            'I' -> Log.i("Anagram", msg)
            'V' -> Log.v("Anagram", msg)
            'W' -> Log.w("Anagram", msg)
        }
        showStatus(msg)
    }
    //******************************************************************************************

    //******************************************************************************************
// Word Size
    //******************************************************************************************
    protected fun setWordSizes(sizes: Array<String>) {
        // Replaces the size spinner's items. The existing wordSizeListener stays attached, so
        // positions still map to sizes as p > 0 → p + 1.
        val adapter = ArrayAdapter(this@SearchActivity, android.R.layout.simple_spinner_item, sizes)
        Log.d("Anagram", "setAvailableWordSizes(" + adapter.count + ")")
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.searchPanel.spnSearchSize.adapter = adapter
        binding.searchPanel.spnSearchSize.setBackgroundResource(R.drawable.spinner_pro)
    }
    //******************************************************************************************

    fun onSearchTypeSelected(position: Int) {
        // Choosing the type already in use does nothing. Otherwise the new type may clear the
        // letters, or reset the size spinner to position 0, which the size listener turns into
        // wordSize 0. Types that need no input then search at once.
        if (searchType.resourcePosition != position) {
            searchType = SearchType.fromResourcePosition(position)
            if (searchType.isNoLettersRequire()) {
                binding.searchPanel.txtSearch.setText("")
            }
            if (searchType.isNoSizeRequire()) {
                binding.searchPanel.spnSearchSize.setSelection(0)
            }
            if (searchType.isNoInputRequire()) {
                binding.searchPanel.btnSearch.performClick()
            }
        }
    }

    /**
     * Uses the searchText stored by the last verifyLetters call and the current wordSize.
     */
    private fun startSearch() {
        runSearch(searchType, searchText, wordSize)
    }

    //******************************************************************************************
    // Returns the letters to search for, " " when no input is needed, or "" when the input is invalid
    private fun verifyLetters(showReason: Boolean): String {
        // The order of checks matters. UNKNOWN returns " " at once. BY_LENGTH's size check runs
        // before the no-input shortcut, so it can still reject a query. Every rejection returns
        // "".
        if (searchType == SearchType.UNKNOWN) {
            return " "
        }

        // No size
        val msg: String
        // BY_LENGTH needs a size. Position 0 leaves wordSize at 0, so the query is rejected.
        if (searchType == SearchType.BY_LENGTH) {
            if (wordSize == 0) {
                if (showReason) {
                    msg = getString(R.string.no_word_size)
                    showStatus(msg)
                }
                return ""
            }
        }

        if (searchType.isNoInputRequire()) {
            return " "
        }

        // Letters are uppercased and then merged by the word list's doubleToSingleLetters. Later
        // length checks count the merged letters, while the maxLetters check uses the raw field
        // length.
        var sortedLetters = binding.searchPanel.txtSearch.text.toString().uppercase()
        sortedLetters = engine.getWordList().doubleToSingleLetters(sortedLetters)

        // Types that allow a single letter reject only empty input. Other types that need letters
        // need at least two, so "A" is rejected and "AB" passes.
        if (this.searchType.isOneLetterAllow()) {
            if (sortedLetters.isEmpty()) {
                if (showReason) {
                    msg = this.getString(R.string.no_letters)
                    showStatus(msg)
                }
                return ""
            }
        } else if (!searchType.isNoLettersRequire() && !searchType.isOneLetterAllow() && sortedLetters.length < 2) {
            if (showReason) {
                msg = this.getString(R.string.one_letter)
                showStatus(msg)
            }
            return ""
        }

        // Too many letters in text
        if (binding.searchPanel.txtSearch.length() > maxLetters) {
            // Uses the raw field length. With maxLetters 7, an 8-character entry is rejected even
            // if merging would shorten it.
            if (showReason) {
                msg = getString(R.string.too_many_search_letters, maxLetters)
                showMessage(msg)
            }
            return ""
        }

        // Too many letters after merging double letters
        if (sortedLetters.length > 15) {
            // Rejects more than 15 merged letters whatever maxLetters is, matching the engine's
            // 15-letter cap.
            if (showReason) {
                msg = getString(R.string.max_search_letters, 15)
                showStatus(msg)
            }
            return ""
        }

        // FORMULA8 is refused whenever maxLetters is below 8.
        if (maxLetters < 8 && searchType == SearchType.FORMULA8) {
            if (showReason) {
                msg = getString(R.string.too_many_search_letters, maxLetters)
                showMessage(msg)
            }
            return ""
        }

        // Formulas need exactly 6 letters
        if ( searchType.isFormula() && sortedLetters.length != 6) {
            // Every formula type needs exactly 6 merged letters, so both 5 and 7 are rejected.
            if (showReason) {
                msg = getString(R.string.require_6_search_letters)
                showStatus(msg)
            }
            return ""
        }

        // Kotlin's split keeps trailing empty pieces, so the piece count minus one equals the
        // number of '?'. "AB?C?" splits into 3 pieces, giving 2, and "??" also gives 3 pieces and
        // so 2.
        wildcardCount = Regex("\\?").split(sortedLetters, 0).size - 1
        if (wildcardCount > maxWildcards) {
            if (showReason) {
                msg = getString(R.string.too_many_wildcard, maxWildcards)
                showMessage(msg)
            }
            return ""
        }

        // Types that allow it get their letters through WordUtil.sortLetters; the rest keep the
        // typed order.
        return if (searchType.isInputSortAllow()) {
            WordUtil.sortLetters(sortedLetters)
        } else {
            sortedLetters
        }
    }

    //******************************************************************************************
    private fun refreshAdapters() {
        // Indices map straight to enum entries, so lengthSorting 1 selects
        // GroupSorting.entries[1]. Afterwards notifyDataSetChanged redraws every item with the new
        // sorting and font size.
        mAdapter.setGroupSorting(GroupSorting.entries[lengthSorting])
        mAdapter.setWordSorting(WordSorting.entries[wordSorting])
        mAdapter.setFontSize(fontSize)
        mAdapter.notifyDataSetChanged()
    }

    //******************************************************************************************
    private fun runSearch(searchType: SearchType, letters: String, sizeIndex: Int) {
        // The button stays disabled until onSearchFinished enables it again, so a tap can't start
        // a second search while one runs. Old results are cleared before the search begins.
        logSearchEvent(searchType, letters)
        showProgress()
        val startTime = System.currentTimeMillis()
        Log.d("Anagram", "Start search ($searchType:$letters)")
        binding.searchPanel.btnSearch.isEnabled = false
        resetResults()
        // The search runs inside the doAsync block, which supplies the AsyncContext used to hand
        // the outcome back.
        doAsync {
            this@SearchActivity.doSearchInBackground(searchType, letters, sizeIndex, startTime, this)
        }
    }

    private fun doSearchInBackground(
        searchType: SearchType, letters: String, sizeIndex: Int, startTime: Long, async: AsyncContext<SearchActivity>
    ) {
        // An empty string means no error; an exception without a message is named by its class.
        var error: String? = ""
        // The count stays 0 when the search throws.
        var wordCount = 0
        try {
            // The engine receives this activity, the type, the verified letters and wordSize, and
            // its return value is the count that gets reported.
            wordCount = engine.search(this, searchType, letters, sizeIndex)
        } catch (e: Exception) {
            error = e.message ?: e.toString()
            Log.e("Anagram", "Search error: $error")
            e.printStackTrace()
        }
        // The activity is passed to onSearchFinished as `it`.
        async.uiThread {
            onSearchFinished(error, startTime, wordCount, it)
        }
    }

    private fun onSearchFinished(
        error: String?, startTime: Long, wordCount: Int, activity: SearchActivity
    ) {
        // If the activity was destroyed meanwhile, nothing is done: no redraw, no message, the
        // button stays disabled and readyCallback does not run.
        if (!activity.isDestroyed) {
            refreshAdapters()
            hideProgress()

            // The "" left by a successful search counts as no error.
            if (error.isNullOrBlank()) {
                val duration = System.currentTimeMillis() - startTime
                // The duration is shown in seconds as a float, so 1530 ms appears as 1.53 next to
                // the word count.
                val msg = getString(R.string.searchResult, wordCount, duration / 1000f)
                logAndShow(msg, 'D')
            } else {
                logAndShow(error, 'E')
            }

            binding.searchPanel.btnSearch.isEnabled = true
            readyCallback.invoke()
        }
    }
    //******************************************************************************************

    //******************************************************************************************
// Helper Methods
    //******************************************************************************************
    private fun checkRadio(group: RadioGroup, index: Int) {
        // The child at the given index must be a RadioButton, or the cast throws.
        val child = group.getChildAt(index) as RadioButton
        child.isChecked = true
    }

    private fun hideKeyboard() {
        val imeManager =
            this@SearchActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard using the search field's window token.
        imeManager.hideSoftInputFromWindow(binding.searchPanel.txtSearch.windowToken, 0)
    }
    //******************************************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate. It also sets the language field, which applyPreferences
        // later compares against.
        loadLanguage()
        super.onCreate(savedInstanceState)
        // Applies the stored theme, or "light" when none is set.
        ThemeHelper.applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("Theme", "light") ?: "light")

        // Registers the back handler bound to this activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, backCallback)

        setContentView(binding.root)

        initRemoteConfig()
        // setupViews creates the engine and defaultFontSize, which applyPreferences then relies
        // on.
        setupViews()
        applyPreferences()
        // Registered after the initial preferences are applied, and unregistered in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener)
        showStartupDialog()
    }

    private fun loadLanguage() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        language = preferences.getString("Language", "")!!

        // Keeps the first two characters of the device language, so "en" stays "en". Shorter codes
        // are kept as they are.
        val deviceLanguage = Locale.getDefault().language.let {
            if (it.length < 2) it else it.substring(0, 2)
        }
        // Only when no language is saved yet: the device language is used if language_values lists
        // it, otherwise "en". The choice is saved so later starts skip this step.
        if (language.isBlank()) {
            // Use locale
            val values = resources.getStringArray(R.array.language_values)
            language = if (values.contains(deviceLanguage)) deviceLanguage else "en"

            // Save to preferences
            preferences.edit()
                .putString("Language", language)
                .apply()
        }

        applyLocale(language)

        // Send Analytics
        Firebase.analytics
            .setUserProperty("display_language", language)
        Firebase.analytics
            .setUserProperty("disp_sys_language", language + "/" + deviceLanguage)
    }

    private fun initRemoteConfig() {
        try {
            val remoteConfig = Firebase.remoteConfig
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
                configureRemoteConfig(
                    this
                )
            })
            // The fetch starts without waiting. openDefinition reads whatever values are active at
            // that moment.
            remoteConfig.fetchAndActivate()
        } catch (e: Exception) {
            Log.w("Anagram", "Initialize Firebase Remote Config failed.")
            e.printStackTrace()
        }
    }

    private fun configureRemoteConfig(settings: FirebaseRemoteConfigSettings.Builder) {
        // A minimum interval of 3600 seconds allows at most one fetch per hour under these
        // settings.
        settings.minimumFetchIntervalInSeconds = 3600
        Log.d("Anagram", "Min fetch interval: " + settings.minimumFetchIntervalInSeconds)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // The clear-results item is visible only when an upgrade is available, and it opens the
        // upgrade flow.
        menu.findItem(R.id.action_clear_results).isVisible = upgradeManager(this).isUpgradeAvailable()
        menu.findItem(R.id.action_cancel_search).isVisible =
            searchMenuVisible

        // The word list picker is offered only when there is more than one list.
        menu.findItem(R.id.action_select_word_list).isVisible = engine.getWordListCount() > 1

        return true
    }

    override fun onDestroy() {
        hideProgress()
        // Pairs with the registration in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Any failure here is only logged. The result list goes to saveResultCache rather than
        // into the Bundle.
        try {
            // The word list is saved by name and restored through setWordList.
            outState.putString("Dictionary", engine.getWordList().getName())
            outState.putInt("SearchType", binding.searchPanel.spnSearchType.selectedItemPosition)
            outState.putInt("WordSize", binding.searchPanel.spnSearchSize.selectedItemPosition)
            outState.putInt("WildcardCount", wildcardCount)
            outState.putString("SearchText", binding.searchPanel.txtSearch.text.toString())
            outState.putString("Status", binding.statusText.text.toString())
            outState.putInt("FontSize", fontSize)
            outState.putBoolean("RememberZoom", rememberZoom)
            outState.putInt("LastZoom", lastZoom)
            outState.putInt("ScoreType", engine.getWordGames().gamesType)
            outState.putInt("WordSorting", wordSorting)
            outState.putInt("LengthSorting", lengthSorting)
            outState.putInt("HighlightColor", engine.getSearchResult().highlightColor)
            // The results are stored separately; onRestoreInstanceState reloads them with
            // loadResultCache.
            engine.getSearchResult().saveResultCache(this)

            Log.d("Anagram", "onSaveInstanceState (" + outState.size() + ")")
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
            Log.e("Anagram", "SaveInstanceState: " + e.message)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restores the inputs first, then the result settings, and loads the cached results last.
        // onResultCacheLoaded then either redraws or runs the query again.
        super.onRestoreInstanceState(savedInstanceState)
        try {
            Log.d("Anagram", "onRestoreInstanceState - START")
            setWordList(savedInstanceState.getString("Dictionary"))
            val searchTypePosition = savedInstanceState.getInt("SearchType")
            searchType = SearchType.fromResourcePosition(searchTypePosition)
            // Spinner
            binding.searchPanel.spnSearchType.onItemSelectedListener = null
            binding.searchPanel.spnSearchType.setSelection(searchTypePosition)
            binding.searchPanel.spnSearchType.onItemSelectedListener = searchTypeListener

            // Size
            wordSize = savedInstanceState.getInt("WordSize")
            // As with the search type, the listener is detached while the saved spinner position
            // is selected.
            binding.searchPanel.spnSearchSize.onItemSelectedListener = null
            binding.searchPanel.spnSearchSize.setSelection(wordSize)
            binding.searchPanel.spnSearchSize.onItemSelectedListener = wordSizeListener

            wildcardCount = savedInstanceState.getInt("WildcardCount")
            binding.searchPanel.txtSearch.setText(savedInstanceState.getString("SearchText"))
            binding.statusText.text = savedInstanceState.getString("Status")
            fontSize = savedInstanceState.getInt("FontSize")
            lastZoom = savedInstanceState.getInt("LastZoom")
            engine.getWordGames().gamesType = savedInstanceState.getInt("ScoreType")
            rememberZoom = savedInstanceState.getBoolean("RememberZoom")
            wordSorting = savedInstanceState.getInt("WordSorting")
            lengthSorting = savedInstanceState.getInt("LengthSorting")
            val highlightColor: Int = savedInstanceState.getInt("HighlightColor")
            engine.getSearchResult().highlightColor = highlightColor
            // Refresh
            engine.getSearchResult().wordSorting = WordSorting.entries[wordSorting]
            // Sorting and game type are set on the result before the cache loads, so the restored
            // list uses them.
            engine.getSearchResult().groupSorting = GroupSorting.entries[lengthSorting]
            engine.getSearchResult().gameType = engine.getWordGames().gamesType
            engine.getSearchResult().loadResultCache(this) { onResultCacheLoaded(it) }
            Log.d("Anagram", "onRestoreInstanceState - END")
        } catch (e: Exception) {
            Log.e("Anagram", "RestoreInstanceState: " + e.message)
        }
    }

    /**
     * If the cache loaded, the list is redrawn. Otherwise the current input is checked without
     * messages and searched again when valid.
     */
    private fun onResultCacheLoaded(success: Boolean) {
        Log.d("Anagram", "Success = $success")
        if (success) {
            refreshAdapters()
            return
        }
        // Cache is invalid - run a new query, checked as a typed one is
        searchText = verifyLetters(false)
        if (searchText.isNotEmpty()) startSearch()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each handled item returns true below; unknown ids go to the superclass.
            R.id.menu_options -> showOptionsDialog()
            R.id.menu_settings -> {
                val settings = Intent(this, SettingsActivity::class.java)
                // The settings result comes back through onActivityResult.
                settingsLauncher.launch(settings)
            }

            R.id.action_show_help -> HelpManager.getInstance(this).createHelpDialog().show()
            R.id.action_clear_results -> upgradeManager(this).showUpgrade()
            R.id.action_select_word_list -> showWordListDialog(true)
            R.id.action_exit -> finish()
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }
    //******************************************************************************************

    private fun showWordListDialog(cancelable: Boolean) {
        // A cancellable picker preselects the current list's id. The required first-run picker has
        // no selection (-1).
        val checkedItem = if (cancelable) engine.getWordList().getId() else -1
        MaterialAlertDialogBuilder(this).show {
            this@SearchActivity.buildWordListDialog(cancelable, checkedItem, this)
        }
    }

    private fun buildWordListDialog(
        cancelable: Boolean, checkedItem: Int, builder: MaterialAlertDialogBuilder
    ) {
        // With cancelable false, as on first run, the dialog can't be dismissed without choosing a
        // list.
        builder.cancelable(cancelable)
        builder.title(R.string.select_word_list)
        builder.singleChoiceItems(
            engine.getWordLists().getDescriptionArray(), checkedItem
        ) { dialog: DialogInterface, which: Int ->
            this.onWordListSelected(
                dialog,
                which
            )
        }
    }

    private fun onWordListSelected(dialog: DialogInterface, which: Int) {
        Log.d("Anagram", "Selected: $which")
        // which indexes the lists in the same order as getDescriptionArray.
        val selection: WordList = engine.getWordLists().get(which)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Saved so that later starts and applyPreferences use this list.
        preferences.edit()
            .putString("Dictionary", selection.getName())
            .apply()
        setWordList(selection.getName())
        // Checked with showReason false, so an incomplete query is skipped without showing a
        // message.
        searchText = verifyLetters(false)
        // The query is checked silently and searched only when valid, so a blank field just
        // switches the list.
        if (searchText.isNotEmpty()) {
            hideKeyboard()
            startSearch()
        }
        dialog.dismiss()
    }

    private fun setWordList(wordListName: String?) {
        // A null name is passed to the engine as "".
        engine.setWordList(wordListName ?: "")
        val actionBar = supportActionBar
        if (actionBar != null) {
            // The subtitle shows the caption of the newly set list whenever an action bar exists.
            actionBar.subtitle = engine.getWordList().getCaption()
        }
        Firebase.analytics.setUserProperty("active_word_list", wordListName)
    }

    private fun applyLocale(language: String) {
        // The saved language code, such as "en", is applied as the app-wide locale list.
        val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(language)
        AppCompatDelegate.setApplicationLocales(appLocale)
    }
}
