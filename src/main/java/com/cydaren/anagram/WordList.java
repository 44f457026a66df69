package com.cydaren.anagram;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * One word list of the assets: name + ".txt", UTF-8, one uppercase word a line. Words are held as
 * ISO-8859-1 bytes, so that 'Ñ' is one byte (WordUtil.toCharArray gives it back as a char); in a
 * list with double-letter tiles, CH, LL and RR are held as WordUtil's codes c, l and r.
 */
public class WordList {
    public final boolean definitionAvailable;
    public final boolean containDoubleLetter;
    private final AssetManager assets;
    private final int id;
    private final String name;
    private final String caption;
    private final String language;
    private byte[][] words;

    WordList(AssetManager assets, int id, String name, String caption, String language) {
        this.assets = assets;
        this.id = id;
        this.name = name;
        this.caption = caption;
        this.language = language;
        // Definitions come from the English Wordnik service; Spanish has the CH, LL and RR tiles.
        definitionAvailable = "en".equals(language);
        containDoubleLetter = "es".equals(language);
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getLanguage() {
        return language;
    }

    public int getId() {
        return id;
    }

    /**
     * Turns CH, LL and RR into c, l and r when the list has double-letter tiles; other text is
     * returned as it is.
     */
    public String doubleToSingleLetters(String text) {
        // Without double-letter tiles the text is returned as it is, so CH in an English list
        // stays two letters.
        if (!containDoubleLetter) {
            return text;
        }
        // Each pair is replaced across the whole text. For example, "CHURRO" becomes five
        // characters, because CH and RR each turn into one code.
        for (Map.Entry<String, Character> e : WordUtil.doubleToSingleMap.entrySet()) {
            text = text.replace(e.getKey(), e.getValue().toString());
        }
        return text;
    }

    /**
     * The words shortest first, each length in file order (alphabetical), read on first use: a
     * search adds them in the order a new SearchResult starts with (LENGTH_ASC, ALPHABET).
     */
    synchronized byte[][] getWords() throws IOException {
        // A read that throws leaves words null, so the next call tries again. Once read, every
        // call returns the same array.
        if (words == null) {
            ArrayList<byte[]> list = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(assets.open(name + ".txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // ISO-8859-1 gives one byte for each char up to U+00FF, so 'Ñ' and each
                    // double-letter code count as one. word.length is then the tile count.
                    list.add(doubleToSingleLetters(line).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            // List.sort is stable, so words of equal length keep their file order.
            list.sort(Comparator.comparingInt(word -> word.length));
            words = list.toArray(new byte[0][]);
        }
        return words;
    }
}
