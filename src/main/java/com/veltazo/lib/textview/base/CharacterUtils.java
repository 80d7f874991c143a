/*
 * Helpers for animating one text into another character by character. diff greedily matches each
 * old character to the first unused equal character in the new text. needMove and stayHere query
 * that match list, and getOffset interpolates a character's horizontal position between the two
 * layouts.
 */
package com.veltazo.lib.textview.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CharacterUtils {

    public static List<CharacterDiffResult> diff(CharSequence fromText, CharSequence toText) {

        List<CharacterDiffResult> list = new ArrayList<>();

        Set<Integer> moved = new HashSet<>();

        for (int i = 0; i < fromText.length(); i++) {
            char c = fromText.charAt(i);

            int index = -1;
            for (int j = 0; j < toText.length(); j++) {
                // Example: from "aab" to "aba" gives 0→0, 1→2 and 2→1, because the moved set stops
                // target 0 from being reused.
                if (!moved.contains(j) && c == toText.charAt(j)) {
                    index = j;
                    moved.add(index);
                    break;
                }
            }

            // Old characters with no match are left out, so the list can be shorter than fromText.
            if (index != -1) {
                CharacterDiffResult result = new CharacterDiffResult();
                result.c = c;
                result.fromIndex = i;
                result.moveIndex = index;
                list.add(result);
            }
        }

        return list;
    }

    public static int needMove(int i, List<CharacterDiffResult> list) {
        for (CharacterDiffResult d : list) {
            if (d.fromIndex == i) {
                return d.moveIndex;
            }
        }
        return -1;
    }

    public static boolean stayHere(int index, List<CharacterDiffResult> list) {
        boolean stay = false;
        for (CharacterDiffResult d : list) {
            if (d.moveIndex == index) {
                stay = true;
                break;
            }
        }
        return stay;
    }

    public static float getOffset(int to, int from, float progress, float offsetFrom, float offsetTo, List<Float> fromList, List<Float> toList) {
        // Adds the widths of all characters before the given index to the starting offset.
        for (int i = 0; i < from; i++) {
            offsetFrom += fromList.get(i);
        }
        for (int i = 0; i < to; i++) {
            offsetTo += toList.get(i);
        }
        // Progress 0 gives the new-layout offset and 1 the old one; for example, a from-sum of 30,
        // a to-sum of 10 and progress 0.5 give 20.
        return offsetTo + (offsetFrom - offsetTo) * progress;
    }
}
