package com.cydaren.anagram;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class WordUtil {

    /**
     * WordInfo class is a structure to pass around the word and its special character markers and positions.
     */
    public static class WordInfo {
        public char[] word; // true word to be displayed without special markers
        public char[] hooks; // hook characters
        public int[] wildcards; // index of wildcard characters IF they appear in a word.

        public WordInfo(int wordLength, int maxWildcardCount) {
            word = new char[wordLength];
            wildcards = new int[maxWildcardCount];
            Arrays.fill(wildcards, -1);
        }
    }

    // Lowercase ASCII range
    public static final byte ASCII_a = 97;
    public static final byte ASCII_z = 122;
    private static final byte LETTER_U = 85;
    private static final byte LETTER_Q = 81;
    static byte WILDCARD = 63; // '?'
    // mapping between double char letters to single counterparts.  CH -> c, LL -> l, RR -> r
    public static final HashMap<Character, String> singleToDoubleMap = new HashMap<Character, String>() {{
        put('c', "CH");
        put('l', "LL");
        put('r', "RR");
    }};
    public static final HashMap<String, Character> doubleToSingleMap = new HashMap<String, Character>() {{
        // Built by inverting singleToDoubleMap, so it must be declared after it, or the loop would
        // run on null.
        for (Map.Entry e: singleToDoubleMap.entrySet()) {
            put((String) e.getValue(), (Character) e.getKey());
        }
    }};

    // expands a single-letter code back into its double-letter spelling.
    public static String singleToDoubleLetters(char c) {
        switch (c) {
            case 'c': return "CH";
            case 'l': return "LL";
            case 'r': return "RR";
        }
        return ""+c;
    }

    public static String expandDoubleLetters(String word){
        // Order matters: "c" goes first, because the later replacements add no lowercase c, so
        // "cl" becomes "CHLL".
        return word
                .replace("c","CH")
                .replace("l","LL")
                .replace("r","RR");
    }

    /**
     * Sorts the letters by char code, so the '?' blanks come first.
     */
    public static String sortLetters(String letters) {
        char[] chars = letters.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    public static String bytesToStr(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i];
        }
        return Arrays.toString(values);
    }

    public static char[] toCharArray(final byte[] byteArray){
        char[] chars = new char[byteArray.length];
        for(int i=0; i<chars.length; i++){
            // Masking with 0xff keeps bytes above 127 as 128..255 instead of sign-extending them
            // to large chars.
            chars[i] = (char) (byteArray[i] & 0xff);
        }
        return chars;
    }
    // ----------------------------------------------------------------
    // optimization 1.
    // ----------------------------------------------------------------
    // Word flags: bit n of an int marks position n of a word.
    public static int setWordFlag(int flag, int index) {
        return (flag |= (1 << index)); // turn to 1 at index bit position
    }

    /**
     * Set the bit to 0 at index bit position.
     */
    public static int clearWordFlag(int flag, int index) {
        return (flag &= (~(1 << index))); // clearing with ~
    }

    /**
     * Returns true if the bit is 1.  False if 0.
     */
    public static boolean isFlagSet(int flag, int index) {
        return ((flag >>> index) & 1) != 0;
    }

    /**
     * Set the range of bit to 1.
     */
    public static int getWordFlag( int from, int to) {
        // Example: from=1, to=3 gives 0b1110 = 14; from greater than to gives 0.
        int flag = 0;
        for (int i=from; i<=to; i++) {
            flag |= 1 << i;
        }
        return flag;
    }

    // ----------------------------------------------------------------------------------------------------------
    /**
     * Test if every element of letters can be found in word, each position of word being used at most once.
     * If yes, return the position flag of the matched elements of word, or return -1 if not all letters can be found.
     *
     * @param word - the word to search in.
     * @param letters - the elements to look for.
     * @return position flag of the matched elements, or -1.
     */
    public static int containLetters(byte[] word, byte[] letters) {
        // Requires letters to be non-empty, because the do-while reads letters[0] before checking
        // the length.
        int j = letters.length;
        int res= 0;
        byte[] wk = new byte[word.length];
        System.arraycopy(word, 0, wk, 0, word.length);
        int i=0;
        int match = 0;
        do {
            int p = indexOf(wk, letters[i]); // TODO can use map here to speed up
            if (p > -1) {
                // Zeroing the used position stops it from matching again, so a 0 byte in letters
                // could match a used slot.
                wk[p] = 0;
                match++;
                res = setWordFlag(res, p);
            }
        } while (++i < j && match < j);

        return (match == j) ? res : -1; // flags of the matched positions if all found, else -1
    }

    public static byte upperCase(byte b) {
        // Clearing bit 5 turns a-z into A-Z, for example 97 'a' into 65 'A'; other bytes pass
        // through unchanged.
        return (b > ASCII_a-1 && b < ASCII_z+1) ? (byte) (b & 0b11011111) : b;
    }

    public static void upperCase(byte[] word) {
        byte b;
        for(int i=0; i<word.length; i++){
            b = word[i];
            if (b > ASCII_a-1 && b < ASCII_z+1) {
                word[i] = (byte) (b & 0b11011111);
            }
        }
    }

    public static byte lowerCase(byte b) {
        // Setting bit 5 turns A-Z (65..90) into a-z.
        return (b > 64 && b < 91) ? (byte) (b | 0b00100000) : b;
    }

    public static void lowerCase(byte[] word) {
        byte b;
        for(int i=0; i<word.length; i++){
            b = word[i];
            if (b > 64 && b < 91) {
                word[i] = (byte) (b | 0b00100000);
            }
        }
    }

    public static boolean isUpper(byte b) {
        // Tests only bit 5, so digits and symbols such as '?' (63) also count as upper, and '@'
        // counts as well.
        return (b & 0b00100000) == 0;
    }

    public static boolean isLower(byte b) {
        return (b & 0b00100000) == 0b00100000;
    }

    public static int getVowelCount(byte[] word){
        int count = 0;
        for(int i=0; i<word.length; i++){
            byte b = word[i];
            if(b=='A' || b=='E' || b=='I' || b=='O' || b=='U') count++;
        }
        return count;
    }

    /**
     * Return true if word contains a Q but no U.
     */
    public static boolean isQwithoutU(byte[] word) {
        // Requires a non-empty word, because the do-while reads word[0] first.
        int len = word.length;
        boolean hasQ = false, hasU = false;
        byte b;
        int i=0;
        do {
            b = word[i];
            // The else means the byte that first sets hasQ is never tested as U; Q and U differ,
            // so the result is the same.
            if (!hasQ && b==LETTER_Q) hasQ = true;
            else if (!hasU && b==LETTER_U) hasU = true;
            i++;
        } while ((!hasU) && i<len);
        return hasQ && !hasU;
    }

    // ----------------------------------------------------------------
    // optimization 2.
    // ----------------------------------------------------------------
    /**
     * Test if every element of letters occurs in word.  Several letters may be found at the same position.
     *
     * @return position flag of the found elements of word, or -1 if a letter is missing.
     */
    public static int matchContainLetters(byte[] word, byte[] letters) {
        int res= 0, p;
        for (int i=0; i<letters.length; i++) {
            // Uses word without consuming it, so repeated letters can share one position and set
            // the same bit.
            p = indexOf(word, letters[i]); // TODO Use map to speed up
            if (p == -1) {
                return -1;
            }
            res = setWordFlag(res, p);
        }
        return res;
    }

    /**
     * Test if all letters can be taken from word, using a wildcard of word where a letter is missing.
     *
     * @return position flag of the letters that took a wildcard, or -1 if there is no match.
     */
    public static int matchWordBuild(byte[] word, byte[] letters) {
        // The bits of the result index letters, not word, so letters longer than 32 would wrap
        // around.
        int j = letters.length;
        byte[] wk = new byte[word.length];
        System.arraycopy(word, 0, wk, 0, word.length);

        int i=0;
        boolean match = true;
        int hasWildcard = 0;
        while (match && i < j) {
            int p = indexOf(wk, letters[i]); // TODO Use map to speed up
            if (p == -1) {
                // A wildcard is used only after no exact copy is left, so real letters are used up
                // first.
                p = indexOf(wk, WILDCARD); // use wildcard character.
                if (p > -1) hasWildcard = setWordFlag(hasWildcard, i);
            }
            match = (p > -1);
            if (match) wk[p] = 0;
            i++;
        }

        return (match) ? hasWildcard : -1;
    }

    /**
     * Like matchWordBuild, but marks each letter that took a wildcard with 1 in wildcard.
     */
    public static boolean isBuildFrom(byte[] word, byte[] letters, byte[] wildcard) {
        int j = letters.length;
        byte[] wk = new byte[word.length];
        System.arraycopy(word, 0, wk, 0, word.length);
        // wildcard must be at least letters.length long; its entries line up with letters.
        Arrays.fill(wildcard, (byte) 0); // clear wildcard flag first.
        boolean match = true;
        int i=0;
        while (match && i < j) {
            int p = indexOf(wk, letters[i]); // TODO Use map to speed up
            if (p == -1) {
                p = indexOf(wk, WILDCARD); // use wildcard character.
                if (p > -1) {
                    wildcard[i] = 1;
                }
            }
            match = (p > -1);
            if (match) wk[p] = 0;
            i++;
        }
        return match;
    }

    /**
     * Test if all letters can be taken from word, without wildcards.
     */
    public static boolean isBuildFrom(byte[] word, byte[] letters) {
        int j = letters.length;
        byte[] wk = new byte[word.length];
        System.arraycopy(word, 0, wk, 0, word.length);

        int i=0;
        boolean match = true;
        while (match && i < j) {
            int p = indexOf(wk, letters[i]); // TODO Use map to speed up
            match = (p > -1);
            if (match) wk[p] = 0;
            i++;
        }
        return match;
    }

    // ----------------------------------------------------------------
    // optimization 2b.
    // ----------------------------------------------------------------
    /**
     * Test if word can be formed from letters in any order, a wildcard in word matching any letter.
     *
     * @return position flag of the letters left unused, or -1 if there is no match.
     */
    public static int matchAnagram(byte[] word, byte[] letters) {
        byte[] ltr = Arrays.copyOf(letters, letters.length); // make a copy of letters.
        // For an empty letters array this is setWordFlag(0, 0, -1), which gives 0.
        int set_flag = setWordFlag(0, 0, ltr.length-1);  // all letters start out available.
        int i = 0;
        int j = word.length;
        int p;
        byte b;
        boolean match = true;
        while(i< j && match) {
            b = word[i];
            // A wildcard in word uses up no letter, so more than one wildcard can share the pool.
            if (b == WILDCARD) {
                match = true;
            } else {
                p = indexOf(ltr, b);
                match = (p > -1);
                if (p > -1) {
                    ltr[p] = 0;
                    set_flag = clearWordFlag(set_flag, p);
                }
            }
            i++;
        }

        return (match) ? set_flag : -1; // -1 means not all matched.
    }

    /**
     * Test if word can be formed from letters in any order, a wildcard in word matching any letter.
     * mp receives a copy of letters in which the used letters are cleared to 0.
     *
     * @return true if word matches.
     */
    public static boolean matchAnagram(byte[] word, byte[] letters, byte[] mp) {
        int j = word.length;

        // mp must be at least as long as letters; bytes past letters.length are searched and may
        // be cleared as well.
        System.arraycopy(letters, 0, mp, 0, letters.length);
        int i = 0;
        int p;
        byte b;
        boolean match = true;
        while(i< j && match) {
            b = word[i];
            if (b == WILDCARD) {
                match = true;
            } else {
                p = indexOf(mp, b);
                match = (p > -1);
                if (p > -1) {
                    mp[p] = 0;
                }
            }
            i++;
        }

        return match;
    }

    // ----------------------------------------------------------------
    // optimization 2b.
    // ----------------------------------------------------------------
    /**
     * Test if letters consist of the elements of word plus exactly (letters.length - word.length) extra
     * elements, in any order.  The extra elements are written to dstBytes.
     *
     * @return true when match.
     */
    public static boolean matchFormula(byte[] word, byte[] letters, byte[] dstBytes) {
        int j = letters.length;
        // Counts the letters not found in word, for example 6 letters and a 4-letter word gives 2
        // extras.
        int wildcardNum = j - word.length; // how many wildcard : 0, 1, 3, 4...

        byte[] ltr = new byte[word.length];
        System.arraycopy(word, 0, ltr, 0, word.length);

        int i = 0;
        int k = 0;
        int p;
        byte b;
        // Stops once one extra too many turns up, since k can then no longer equal wildcardNum.
        while((k<= wildcardNum) && i< j) {
            b = letters[i];
            p = indexOf(ltr, b);
            if (p > -1) {
                ltr[p] = 0;
            } else {
                // The guard keeps the write inside dstBytes when k reaches wildcardNum; dstBytes
                // needs wildcardNum slots.
                if (k < wildcardNum) dstBytes[k] = b;
                k++;
            }
            i++;
        }

        // If letters is shorter than word, wildcardNum is negative and this is always false.
        return k== wildcardNum;
    }

    public static int indexOf(final byte[] word, final byte letter) {
        int p = -1;
        for (int i = 0; i < word.length; i++) {
            if (word[i] == letter) {
                p = i;
                break;
            }
        }
        return p;
    }

    /**
     * Like indexOf(word, letter), but starts searching at from.
     */
    public static int indexOf(final byte[] word, final byte letter, int from) {
        int p = -1;
        // A negative from throws ArrayIndexOutOfBoundsException, and a from at or past the end
        // returns -1.
        for (int i = from; i < word.length; i++) {
            if (word[i] == letter) {
                p = i;
                break;
            }
        }
        return p;
    }

    /**
     * Match src words letters to find a match for pattern like
     * H?N? will match HANG, HONG etc.
     */
    public static boolean matchPattern(final byte[] pattern, final byte[] src) {
        int j = src.length;
        boolean match = true;
        int i=0;
        while (match && i < j) {
            // Because && binds tighter than ||, this is match && wildcard, or an exact byte; a '?'
            // in src equals one in pattern as well.
            match = (match && pattern[i]==WILDCARD || src[i]==pattern[i]); // length of src and pattern assumed the same.
            i++;
        }
        return match;
    }

    /**
     * Similar to matchPattern but compares only the beginning of src.
     */
    public static boolean matchPrefix(final byte[] pattern, final byte[] src) {
        boolean match = true;
        // src must be at least as long as pattern, or the index throws.
        for (int i=0; i<pattern.length; i++) {
            match = (src[i]==pattern[i] || pattern[i]==WILDCARD);
            if (!match) break;
        }
        return match;
    }

    /**
     * Similar to matchPattern but compares only the end of src.
     */
    public static boolean matchSuffix(final byte[] pattern, final byte[] src) {
        boolean match = true;
        // A pattern longer than src makes this negative, and the first read then throws.
        int srcStartPos = src.length - pattern.length;
        byte pi;
        for (int i=0; i<pattern.length; i++) {
            pi = pattern[i];
            match = (src[srcStartPos + i]==pi || pi==WILDCARD);
            if (!match) break;
        }
        return match;
    }

    public static int setWordFlag(int set_flag, int from, int to) {
        for(int i=from; i<=to; i++) {
            set_flag = setWordFlag(set_flag, i);
        }
        return set_flag;
    }

    /**
     * Find a match for a pattern like H?N?, which will match HANG, HONG etc.
     *
     * @return start position of the match in src, or -1.
     */
    public static int matchContaining(final byte[] pattern, final byte[] src) {
        int pj = pattern.length;
        // When pattern is longer than src the loop never runs and -1 is returned; an empty pattern
        // matches at 0.
        for (int i=0; i<= src.length - pj; i++) {
            boolean match = true;
            for (int pi=0; match && pi < pj; pi++) {
                byte m = pattern[pi];
                match = (m == WILDCARD) || (src[i+pi]==m);
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Like matchContaining(pattern, src); dstBytes gets 1 at the wildcard positions
     * and 2 OR-ed in over the whole match.
     *
     * @return start position of the match in src, or -1.
     */
    public static int matchContaining(final byte[] pattern, final byte[] src, byte[] dstBytes) {
        int k = -1;
        boolean match;
        int pi, pj;
        pi = 0;
        pj = pattern.length;
        for (int i=0; i<= src.length - pj; i++) {  // check [0..5] if matches length is 3, iterate 4x compare (0..2)(1..3)(2..4)(3..5)
            // dstBytes must cover all of src, because marks are written at src positions i+pi, not
            // at pattern positions.
            Arrays.fill(dstBytes, (byte) 0);
            match = true;
            pi=0;
            while (match && pi < pj) {
                byte m = pattern[pi];
                boolean w = (m == WILDCARD); // if the matching is wildcard then pattern must match regardless of character it represents.
                match = (match && w) || (src[i+pi]==m) ;
                // Wildcard marks from a failed window are wiped by the fill at the start of the
                // next window.
                if (w) dstBytes[i+pi] = 1;
                pi++;
            }
            if (match) {
                k = i;
                // After the loop pi equals pj, so this ORs 2 into every position of the matched
                // window, giving 3 at the wildcards.
                while(--pi >= 0) {
                    dstBytes[i + pi] |= 2;
                }
                break;
            }
        }

        return k;
    }

    /**
     * Like matchContaining(pattern, src); dstBytes gets the wildcard positions of the match.
     *
     * @return start position of the match in src, or -1.
     */
    public static int matchContainingBitSet(final byte[] pattern, final byte[] src, BitSet dstBytes) {
        int k = -1;
        boolean match;
        int pi, pj;
        pi = 0;
        pj = pattern.length;
        for (int i=0; i<= src.length - pj; i++) {  // check [0..5] if matches length is 3, iterate 4x compare (0..2)(1..3)(2..4)(3..5)
            // Clearing the whole BitSet removes any bits the caller set before the call as well as
            // marks from a failed window.
            dstBytes.clear();
            match = true;
            pi=0;
            while (match && pi < pj) {
                byte m = pattern[pi];
                boolean w = (m == WILDCARD); // if the matching is wildcard then pattern must match regardless of character it represents.
                match = (match && w) || (src[i+pi]==m) ;
                if (w) {
                    dstBytes.set(i+pi);
                }
                pi++;
            }
            if (match) {
                k = i;
                break;
            }
        }

        return k;
    }

    /**
     * Like matchContaining(pattern, src); dstBytes gets true at the wildcard positions of the match.
     *
     * @return start position of the match in src, or -1.
     */
    public static int matchContainingBool(final byte[] pattern, final byte[] src, boolean[] dstBytes) {
        int k = -1;
        boolean match;
        int pi, pj;
        pi = 0;
        pj = pattern.length;
        for (int i=0; i<= src.length - pj; i++) {  // check [0..5] if matches length is 3, iterate 4x compare (0..2)(1..3)(2..4)(3..5)
            // Like the byte form, dstBytes must be as long as src; it is reset on every window.
            Arrays.fill(dstBytes, false);
            match = true;
            pi=0;
            while (match && pi < pj) {
                byte m = pattern[pi];
                boolean w = (m == WILDCARD); // if the matching is wildcard then pattern must match regardless of character it represents.
                match = (match && w) || (src[i+pi]==m) ;
                if (w) {
                    dstBytes[i+pi] = true;
                }
                pi++;
            }
            if (match) {
                k = i;
                break;
            }
        }

        return k;
    }
}
