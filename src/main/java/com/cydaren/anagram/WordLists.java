/*
 * Builds one WordList per name in the resources, pairing it with the caption and language at the
 * same index; the descriptions are kept as they are for callers.
 */
package com.cydaren.anagram;

import android.content.Context;
import android.content.res.Resources;

import com.cydaren.scrabbleexpert.R;

import java.util.ArrayList;

/**
 * The word lists named in R.array.WordListNames, each at its position there.
 */
public class WordLists extends ArrayList<WordList> {
    private final String[] descriptions;

    WordLists(Context context) {
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.WordListNames);
        String[] captions = res.getStringArray(R.array.WordListCaptions);
        String[] languages = res.getStringArray(R.array.WordListLanguages);
        descriptions = res.getStringArray(R.array.WordListDescriptions);
        // The loop is bounded by names, so the caption and language arrays must be at least as
        // long or indexing throws.
        for (int i = 0; i < names.length; i++) {
            add(new WordList(context.getAssets(), i, names[i], captions[i], languages[i]));
        }
    }

    public String[] getDescriptionArray() {
        return descriptions;
    }
}
