/*
 * Turns chat text written with tag and ampersand markup into strings of § formatting codes.
 * colorize is the single entry point: it runs the gradient and rainbow passes, then the <#RRGGBB>
 * pass, the named-tag pass, the &#RRGGBB pass and finally Bukkit's & translation, each pass taking
 * the previous one's output. Every hex colour, whatever its source, goes through toHexCode and
 * ends as §x followed by six §-prefixed digits. The two static maps are filled once when the class
 * loads and are only read after that.
 */
package unnamed;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public class ChatFormatter {

    /**
     * Both hex patterns need exactly six hex digits, so shorter forms such as &#fff are not
     * matched by either hex pass.
     */
    private static final Pattern ampersandHexPattern = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern angleHexPattern = Pattern.compile("<#([0-9a-fA-F]{6})>");
    /**
     * Tag names match in any case, but the body may hold no '<', so a gradient wrapping other tags
     * is not matched here and its tags are left to the later passes.
     */
    private static final Pattern gradientPattern = Pattern.compile("<gradient:([^>]+)>([^<]*)</gradient>", Pattern.CASE_INSENSITIVE);
    private static final Pattern rainbowPattern = Pattern.compile("<rainbow>([^<]*)</rainbow>", Pattern.CASE_INSENSITIVE);

    /**
     * Maps a tag name to its legacy code. It covers the colours and also formatting styles with
     * short aliases such as b, i, u, st, obf and r.
     */
    private static final Map<String, String> colorNames = new HashMap<>();
    /**
     * Holds 0-255 RGB triples for the named colours only, read by parseColor for gradient ends;
     * style names such as bold have no entry here.
     */
    private static final Map<String, int[]> colorValues = new HashMap<>();

    static {
        colorNames.put("black", "§0");
        colorNames.put("dark_blue", "§1");
        colorNames.put("dark_green", "§2");
        colorNames.put("dark_aqua", "§3");
        colorNames.put("dark_red", "§4");
        colorNames.put("dark_purple", "§5");
        colorNames.put("gold", "§6");
        colorNames.put("gray", "§7");
        colorNames.put("grey", "§7");
        colorNames.put("dark_gray", "§8");
        colorNames.put("dark_grey", "§8");
        colorNames.put("blue", "§9");
        colorNames.put("green", "§a");
        colorNames.put("aqua", "§b");
        colorNames.put("red", "§c");
        colorNames.put("light_purple", "§d");
        colorNames.put("yellow", "§e");
        colorNames.put("white", "§f");
        colorNames.put("bold", "§l");
        colorNames.put("b", "§l");
        colorNames.put("italic", "§o");
        colorNames.put("em", "§o");
        colorNames.put("i", "§o");
        colorNames.put("underlined", "§n");
        colorNames.put("u", "§n");
        colorNames.put("strikethrough", "§m");
        colorNames.put("st", "§m");
        colorNames.put("obfuscated", "§k");
        colorNames.put("obf", "§k");
        colorNames.put("reset", "§r");
        colorNames.put("r", "§r");

        // Base RGB values for gradient calculations of standard Minecraft colors
        colorValues.put("black", new int[]{0, 0, 0});
        colorValues.put("dark_blue", new int[]{0, 0, 170});
        colorValues.put("dark_green", new int[]{0, 170, 0});
        colorValues.put("dark_aqua", new int[]{0, 170, 170});
        colorValues.put("dark_red", new int[]{170, 0, 0});
        colorValues.put("dark_purple", new int[]{170, 0, 170});
        colorValues.put("gold", new int[]{255, 170, 0});
        colorValues.put("gray", new int[]{170, 170, 170});
        colorValues.put("grey", new int[]{170, 170, 170});
        colorValues.put("dark_gray", new int[]{85, 85, 85});
        colorValues.put("dark_grey", new int[]{85, 85, 85});
        colorValues.put("blue", new int[]{85, 85, 255});
        colorValues.put("green", new int[]{85, 255, 85});
        colorValues.put("aqua", new int[]{85, 255, 255});
        colorValues.put("red", new int[]{255, 85, 85});
        colorValues.put("light_purple", new int[]{255, 85, 255});
        colorValues.put("yellow", new int[]{255, 255, 85});
        colorValues.put("white", new int[]{255, 255, 255});
    }

    /**
     * The order of the passes matters. Gradient and rainbow run first because the named-tag pass
     * deletes every closing tag, including </gradient> and </rainbow>. The hex passes emit § codes
     * directly, so the final step only converts the & codes that are left.
     */
    public static String colorize(String input) {
        if (input == null || input.isEmpty()) return input;
        String result = input;

        // 1. Apply Gradients
        result = applyGradients(result);

        // 2. Apply Rainbow
        result = applyRainbow(result);

        // 3. Parse tag hex color codes (<#RRGGBB>)
        result = replaceAngleHex(result);

        // 4. Replace named tags (e.g., <green>, </green>, <bold>, </bold>)
        result = applyNamedColors(result);

        // 5. Parse legacy ampersand hex color codes (&#RRGGBB)
        result = replaceAmpersandHex(result);

        // 6. Replace standard legacy ampersand codes (&a, &l, etc.)
        return ChatColor.translateAlternateColorCodes('&', result);
    }

    /**
     * Each &#RRGGBB becomes its §x form. The replacement holds only § and hex digits, so
     * appendReplacement needs no quoting here.
     */
    private static String replaceAmpersandHex(String input) {
        Matcher matcher = ampersandHexPattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group(1);
            matcher.appendReplacement(sb, toHexCode(hex));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Works like replaceAmpersandHex for the <#RRGGBB> form; for example <#FF8800> becomes
     * §x§f§f§8§8§0§0.
     */
    private static String replaceAngleHex(String input) {
        Matcher matcher = angleHexPattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group(1);
            matcher.appendReplacement(sb, toHexCode(hex));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Opening tags are replaced literally and case-sensitively, so <Green> stays as text. HashMap
     * order does not change the result because each key is matched with its brackets, so <b> never
     * matches inside <bold>. Closing tags of any letters-and-underscore name are then deleted with
     * no reset code put in their place.
     */
    private static String applyNamedColors(String input) {
        String result = input;
        for (Map.Entry<String, String> entry : colorNames.entrySet()) {
            String name = entry.getKey();
            String code = entry.getValue();
            // Match opening tags <color>
            result = result.replace("<" + name + ">", code);
        }
        // Remove all remaining closing tags completely using regex
        result = result.replaceAll("</[a-zA-Z_]+>", "");
        return result;
    }

    private static String applyGradients(String input) {
        Matcher matcher = gradientPattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String colorsArgs = matcher.group(1); // e.g. "#ff0000:#00ff00" or "red:blue"
            String text = matcher.group(2);
            // Only the first two colours are used; any third stop is ignored.
            String[] startEnd = colorsArgs.split(":");
            // Fewer than two colours, or an empty body, drop the tags and keep the text
            // uncoloured. quoteReplacement keeps any $ or \ in the text literal.
            if (startEnd.length < 2 || text.isEmpty()) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
                continue;
            }

            // Each end is either #RRGGBB or a name from colorValues; trim allows spaces around the
            // colon.
            int[] start = parseColor(startEnd[0].trim());
            int[] end = parseColor(startEnd[1].trim());

            // An unknown name or bad hex falls back to plain text, as in the case above.
            if (start == null || end == null) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
                continue;
            }

            StringBuilder gradientText = new StringBuilder();
            int len = text.length();
            for (int i = 0; i < len; i++) {
                // Interpolating with i/(len-1) gives the first character exactly the start colour
                // and the last exactly the end colour; a one-character body takes the start
                // colour. Example: red to blue over "abc" gives ff5555, aa55aa, 5555ff. The middle
                // red is 255+0.5*(85-255)=170 and the middle blue is 85+0.5*(255-85)=170.
                float ratio = (len == 1) ? 0f : (float) i / (len - 1);
                int r = Math.round(start[0] + ratio * (end[0] - start[0]));
                int g = Math.round(start[1] + ratio * (end[1] - start[1]));
                int b = Math.round(start[2] + ratio * (end[2] - start[2]));
                // Both ends lie in 0-255, so every channel does too. %02x therefore yields exactly
                // two lowercase digits per channel, which is the six-digit form toHexCode expects.
                String hex = String.format("%02x%02x%02x", r, g, b);
                gradientText.append(toHexCode(hex)).append(text.charAt(i));
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(gradientText.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String applyRainbow(String input) {
        Matcher matcher = rainbowPattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String text = matcher.group(1);
            // An empty body removes the tags and leaves nothing in their place.
            if (text.isEmpty()) {
                matcher.appendReplacement(sb, "");
                continue;
            }
            StringBuilder rainbowText = new StringBuilder();
            int len = text.length();
            for (int i = 0; i < len; i++) {
                // Hue runs from 0 up to (len-1)/len and never reaches 1, which would repeat the
                // starting red. With four characters the hues are 0, 0.25, 0.5 and 0.75, and the
                // first and third come out as ff0000 and 00ffff.
                float hue = (float) i / len;
                int rgb = Color.HSBtoRGB(hue, 1.0f, 1.0f);
                // HSBtoRGB also sets the alpha byte at the top, so each channel is shifted down
                // and masked to 0-255.
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                String hex = String.format("%02x%02x%02x", r, g, b);
                rainbowText.append(toHexCode(hex)).append(text.charAt(i));
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(rainbowText.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String toHexCode(String hex) {
        // Converts "RRGGBB" into "§x§r§r§g§g§b§b"
        StringBuilder code = new StringBuilder("§x");
        // Digits are lowercased one by one, so <#FFAA00> and <#ffaa00> give the same code.
        for (char ch : hex.toCharArray()) {
            code.append('§').append(Character.toLowerCase(ch));
        }
        return code.toString();
    }

    /**
     * Returns an RGB triple or null. A string starting with '#' is read as hex only when it is
     * exactly seven characters; anything else is looked up as a name.
     */
    private static int[] parseColor(String color) {
        if (color.startsWith("#") && color.length() == 7) {
            try {
                int r = Integer.parseInt(color.substring(1, 3), 16);
                int g = Integer.parseInt(color.substring(3, 5), 16);
                int b = Integer.parseInt(color.substring(5, 7), 16);
                return new int[]{r, g, b};
            } catch (NumberFormatException e) {
                // Non-hex digits such as #gg0000 give null, which makes the gradient fall back to
                // plain text.
                return null;
            }
        } else {
            // Names are lowercased, so RED and red both match; style names and unknown names give
            // null.
            return colorValues.get(color.toLowerCase());
        }
    }
}
