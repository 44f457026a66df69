package com.cydaren.anagram;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Searches the current word list and collects the matches in its SearchResult.
 */
public class AnagramEngine {
    private final WordLists wordLists;
    private final SearchResult searchResult;
    private WordList wordList;
    private WordGames wordGames;
    /**
     * Words longer than this are skipped by every search, even when size asks for more.
     */
    private int maxWordSize = 15;

    public AnagramEngine(Context context) {
        wordLists = new WordLists(context);
        // wordList must be set before wordGames, which takes its language; searchResult comes last
        // because it takes this engine.
        wordList = getDefaultWordList();
        wordGames = new WordGames(wordList.getLanguage());
        searchResult = new SearchResult(this);
    }

    /**
     * Longest word a search returns.
     */
    public void setMaxWordSize(int size) {
        maxWordSize = size;
    }

    public WordList getWordList() {
        return wordList;
    }

    public WordList getDefaultWordList() {
        // WordLists must hold at least one list.
        return wordLists.get(0);
    }

    /**
     * Selects the list of that name; a blank or unknown name selects the default list.
     */
    public void setWordList(String name) {
        WordList selected = getDefaultWordList();
        // No break, so among lists sharing a name the last one wins.
        for (WordList list : wordLists) {
            if (list.getName().equals(name)) {
                selected = list;
            }
        }
        setWordList(selected);
    }

    /**
     * A list of another language gets that language's WordGames; the same language keeps the
     * game type chosen.
     */
    public void setWordList(WordList list) {
        wordList = list;
        if (!list.getLanguage().equals(wordGames.getLang())) {
            wordGames = new WordGames(list.getLanguage());
        }
    }

    public int getWordListCount() {
        return wordLists.size();
    }

    public WordLists getWordLists() {
        return wordLists;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public WordGames getWordGames() {
        return wordGames;
    }

    public String getSearchId(SearchType type, String letters, int size) {
        // Example: list "L", ANAGRAM, "AERST", size 0 gives "L/ANAGRAM/AERST/0".
        return wordList.getName() + "/" + type + "/" + letters + "/" + size;
    }

    /**
     * Fills the SearchResult with the words of the current list that match letters for type, and
     * returns their count. size 0 means any length, another value that exact length. letters are
     * uppercase, '?' a blank, double letters already turned into c, l, r.
     */
    public int search(Context context, SearchType type, String letters, int size) throws IOException {
        searchResult.initialize(type, letters, size, wordGames.getGamesType());
        // ISO-8859-1 gives one byte per character, so n equals letters.length() and words compare
        // byte for byte.
        byte[] input = letters.getBytes(StandardCharsets.ISO_8859_1);
        int n = input.length;
        // Room for the most extra letters a formula adds, which is two for FORMULA8.
        byte[] extra = new byte[2];
        int count = 0;
        for (byte[] word : wordList.getWords()) {
            int len = word.length;
            if (len > maxWordSize || (size != 0 && len != size)) {
                continue;
            }
            // flags mark the letters to highlight; -1 means no match.
            int flags = -1;
            switch (type) {
                case BUILD:
                    flags = WordUtil.matchWordBuild(input, word);
                    break;
                case ANAGRAM:
                    // The flags are the letters left over, that is the ones the blanks took.
                    if (len == n) flags = WordUtil.matchAnagram(input, word);
                    break;
                case PATTERN:
                    // A pattern match highlights no letter.
                    if (len == n && WordUtil.matchPattern(input, word)) flags = 0;
                    break;
                case STARTS_WITH:
                    // Marks positions 0 to n-1; three letters mark positions 0 to 2.
                    if (len >= n && WordUtil.matchPrefix(input, word)) flags = WordUtil.getWordFlag(0, n - 1);
                    break;
                case ENDS_WITH:
                    // A 7-letter word ending in 3 given letters marks positions 4 to 6.
                    if (len >= n && WordUtil.matchSuffix(input, word)) flags = WordUtil.getWordFlag(len - n, len - 1);
                    break;
                case CONTAINS:
                    int p = WordUtil.matchContaining(input, word);
                    // p is where the part starts; p 2 with 3 letters marks positions 2 to 4.
                    if (p > -1) flags = WordUtil.getWordFlag(p, p + n - 1);
                    break;
                case CONTAIN_LETTERS:
                    flags = WordUtil.containLetters(word, input);
                    break;
                // With six letters, FORMULA7 takes 7-letter words and FORMULA8 takes 8-letter
                // ones.
                case FORMULA7:
                case FORMULA8:
                    // The extra letters are those of the word that are not among the six.
                    if (len == n + (type == SearchType.FORMULA7 ? 1 : 2) && WordUtil.matchFormula(input, word, extra)) {
                        flags = WordUtil.getWordFlag(0, len - 1) & ~WordUtil.containLetters(word, input);
                    }
                    break;
                case BY_LENGTH:
                    // Every word that passed the length check matches, with nothing highlighted.
                    flags = 0;
                    break;
                case Q_WITHOUT_U:
                    if (WordUtil.isQwithoutU(word)) flags = 0;
                    break;
                // UNKNOWN matches nothing, so the search returns 0.
                default:
                    break;
            }
            if (flags != -1) {
                searchResult.add(WordUtil.toCharArray(word), flags);
                count++;
            }
        }
        return count;
    }
}
