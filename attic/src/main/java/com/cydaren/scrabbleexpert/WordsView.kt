/*
 * A WebView that registers itself with page JavaScript as "WordList", so the page can show toasts,
 * write debug logs and report a selected word. The init block applies the settings and the bridge
 * only outside the layout editor. A selection flows from onWordSelected, which stores
 * selectedWord, to onWordSelectEvent, which is posted to the Activity's UI thread.
 */
package com.cydaren.scrabbleexpert

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import model.WordList
import compat.WebViewSettings

@SuppressLint("SetJavaScriptEnabled")
class WordsView(private val mContext: Context, attr: AttributeSet?) : WebView(mContext, attr) {
	var zoomButtonVisible = false
		/**
		 * The private setter forwards each change to WebViewSettings, so an assignment inside this
		 * class also updates the zoom controls.
		 */
		private set(value) {
			field = value
			WebViewSettings.getInstance().setZoomControlsVisible(this, field)
		}

	val TAG = "WordsView"
	var selectedWord = ""
		private set

	init {
		setBackgroundColor(Color.TRANSPARENT)

		if (!isInEditMode) {
			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)

			settings.apply {
				setSupportZoom(true)
				javaScriptEnabled = true
				setFixedFontFamily("monospace")
				builtInZoomControls = true
				domStorageEnabled = true
				javaScriptCanOpenWindowsAutomatically = true
			}

			zoomButtonVisible = false

			// Page scripts can reach only the methods marked @JavascriptInterface through this
			// name.
			addJavascriptInterface(this, "WordList")
		}
	}

	fun setWordList(list: WordList) {

	}

	var onWordSelectEvent: (String) -> Unit = DefaultWordSelectListener

	// Raises when the word is selected
	private fun notifyWordSelected(view: WordsView, word: String) {
		view.onWordSelectEvent(word)
	}

	@JavascriptInterface
	fun showToast(value: String?, isLengthLong: Boolean) {
		Toast.makeText(mContext, value, if (isLengthLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
	}

	@JavascriptInterface
	fun log(title: String?, message: String?) {
		Log.d(title, message.toString())
	}

	/**
	 * Called from the JavaScript bridge thread; selectedWord is set there, and the listener then
	 * runs on the UI thread with the word of this call.
	 */
	@JavascriptInterface
	fun onWordSelected(word: String) {
		selectedWord = word
		(mContext as Activity).runOnUiThread {
			notifyWordSelected(this, word)
		}
	}
}
