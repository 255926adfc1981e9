/*
 * Replaces each [e]NAME[/e] tag in a string with the character whose code point EmojiCodes maps to
 * NAME, returning the input unchanged when it holds no tag.
 */
package com.fentedex.netmaster.utils.emoji;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji format
 */
public class EmojiFormatter {
    private static final String tag = EmojiFormatter.class.getSimpleName();

    public static String FormatEmoji(String content){
        String descString = content;
        try {
            String reg = "\\[e\\](.*?)\\[/e\\]";
            Pattern pattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(descString);
            // The matcher scans the original text while descString changes; replace swaps every
            // copy of a matched tag at once, and a name missing from the map unboxes null, throws,
            // and stops further replacement.
            while (matcher.find()) {
                String matString = matcher.group();
                int start = matcher.start();
                if (start >= 0) {
                    // Takes the text between the first ']' and the last '[', so
                    // "[e]EMOJI_EYES[/e]" gives "EMOJI_EYES".
                    String matParamName = matString.substring(matString.indexOf("]") + 1, matString.lastIndexOf("["));
                    int matParamLength = matString.length() + start;
                    descString = descString.replace(matString, codePointToString(EmojiCodes.emojiCodes.get(matParamName).intValue()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descString;
    }

    private static final String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }
}
