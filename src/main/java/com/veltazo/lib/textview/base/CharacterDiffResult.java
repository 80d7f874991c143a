/*
 * Records one character's old position and its matched position in the new text.
 */
package com.veltazo.lib.textview.base;

public class CharacterDiffResult {
    public char c;
    public int fromIndex;
    public int moveIndex;
}
