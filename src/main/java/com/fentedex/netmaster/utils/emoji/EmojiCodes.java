/*
 * Static lookup table from tag names to Unicode code points, read by EmojiFormatter when it
 * replaces [e]NAME[/e] tags; keys are case-sensitive and a name not listed maps to null.
 */
package com.fentedex.netmaster.utils.emoji;

import java.util.HashMap;

public class EmojiCodes {

    public static final HashMap<String,Integer> emojiCodes = new HashMap<String,Integer>() {{
        put("EMOJI_SCREAM", 0x1F631);
        put("EMOJI_POINT_RIGHT", 0x1f449);
        put("EMOJI_EYES", 0x1F440);
        put("EMOJI_WARNING", 0x26A0);
        put("EMOJI_LEFT_MAGNIFYING_GLASS", 0x1f50d);
        put("EMOJI_GRINNING_FACE", 0x1f60a);
        put("EMOJI_UP_POINTING",0x1F53C);
        put("EMOJI_SNAIL",0x1F40C);
        put("EMOJI_TELESCOPE",0x1F52D);

    }};
}
