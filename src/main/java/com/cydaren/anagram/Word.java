/*
 * Holds a word as raw bytes and gives its length and text.
 */
package com.cydaren.anagram;

public class Word {
    private byte[] letters;

    public Word(byte[] bytes) {
        // Keeps the caller's array itself, so later changes to it show through.
        letters = bytes;
    }

    public int size() {
        return letters.length;
    }

    @Override
    public String toString() {
        // Decodes the bytes with the platform default charset.
        return new String(letters);
    }
}
