// Stand-in for the Lingvo DSL reader's converter (ja.lingo.readers.dsl.DslConverter): turns the
// body of a DSL card into the HTML that Html.fromHtml and MyTagHandler read. Links to other cards
// become <a href="title">, the form PageDescription.onClickUrlSpan looks up by title.
package ja.lingo.readers.dsl;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DslConverter {

    /** Colour of a bare [c], and of [p] labels. */
    private static final String DEFAULT_COLOR = "#008000";
    /** Colour of [ex] examples. */
    private static final String EXAMPLE_COLOR = "#808080";
    /** Non-breaking spaces per [mN] level: Html.fromHtml collapses plain spaces. */
    private static final String INDENT = "&nbsp;&nbsp;&nbsp;";

    /** CSS values of the colour names DSL dictionaries use that Color.parseColor does not know,
     * or knows with another value ("green" there is #00FF00). */
    private static final Map<String, String> COLORS = new HashMap<String, String>();

    static {
        COLORS.put("green", "#008000");
        COLORS.put("darkgreen", "#006400");
        COLORS.put("forestgreen", "#228B22");
        COLORS.put("seagreen", "#2E8B57");
        COLORS.put("darkolivegreen", "#556B2F");
        COLORS.put("brown", "#A52A2A");
        COLORS.put("saddlebrown", "#8B4513");
        COLORS.put("sienna", "#A0522D");
        COLORS.put("chocolate", "#D2691E");
        COLORS.put("darkred", "#8B0000");
        COLORS.put("firebrick", "#B22222");
        COLORS.put("crimson", "#DC143C");
        COLORS.put("orangered", "#FF4500");
        COLORS.put("tomato", "#FF6347");
        COLORS.put("orange", "#FFA500");
        COLORS.put("darkorange", "#FF8C00");
        COLORS.put("darkblue", "#00008B");
        COLORS.put("midnightblue", "#191970");
        COLORS.put("royalblue", "#4169E1");
        COLORS.put("steelblue", "#4682B4");
        COLORS.put("dodgerblue", "#1E90FF");
        COLORS.put("darkcyan", "#008B8B");
        COLORS.put("darkslategray", "#2F4F4F");
        COLORS.put("darkslategrey", "#2F4F4F");
        COLORS.put("slategray", "#708090");
        COLORS.put("slategrey", "#708090");
        COLORS.put("gray", "#808080");
        COLORS.put("grey", "#808080");
        COLORS.put("darkgray", "#A9A9A9");
        COLORS.put("darkgrey", "#A9A9A9");
        COLORS.put("dimgray", "#696969");
        COLORS.put("dimgrey", "#696969");
        COLORS.put("indigo", "#4B0082");
        COLORS.put("darkviolet", "#9400D3");
        COLORS.put("blueviolet", "#8A2BE2");
        COLORS.put("darkmagenta", "#8B008B");
        COLORS.put("violet", "#EE82EE");
    }

    public DslConverter(Context context) {
        // The conversion needs nothing from the context.
    }

    /**
     * Converts a card body. A "~" in it stands for the card's title; with an empty title it is
     * kept as it is.
     */
    public String convertBody(String title, String body) {
        // Trailing line breaks would leave empty lines under the text.
        body = body.replaceAll("\\s+$", "");
        StringBuilder html = new StringBuilder(body.length() * 2);
        int length = body.length();
        int i = 0;
        boolean lineStart = true;

        while (i < length) {
            char c = body.charAt(i);

            // Each card line starts with indentation, which is not part of the text.
            if (lineStart && (c == ' ' || c == '\t')) {
                i++;
                continue;
            }
            lineStart = false;

            if (c == '\r') {
                i++;
            } else if (c == '\n') {
                html.append("<br>");
                lineStart = true;
                i++;
            } else if (c == '\\' && i + 1 < length) {
                appendEscaped(html, body.charAt(i + 1));
                i += 2;
            } else if (c == '{' && body.startsWith("{{", i) && body.indexOf("}}", i + 2) >= 0) {
                // {{...}} is a comment of the dictionary's author.
                i = body.indexOf("}}", i + 2) + 2;
            } else if (c == '<' && body.startsWith("<<", i) && body.indexOf(">>", i + 2) >= 0) {
                int end = body.indexOf(">>", i + 2);
                appendLink(html, plainText(body.substring(i + 2, end)));
                i = end + 2;
            } else if (c == '~' && !title.isEmpty()) {
                html.append(title);
                i++;
            } else if (c == '[' && body.indexOf(']', i + 1) >= 0) {
                int end = body.indexOf(']', i + 1);
                String tag = body.substring(i + 1, end).trim();
                i = end + 1;
                String name = tag.split("\\s+", 2)[0].toLowerCase(Locale.US);

                if (name.equals("ref") || name.equals("url")) {
                    // The text up to the closing tag is both the link target and its label.
                    int close = body.indexOf("[/" + name + "]", i);
                    if (close < 0) {
                        close = length;
                    }
                    appendLink(html, plainText(body.substring(i, close)));
                    i = Math.min(close + name.length() + 3, length);
                } else if (name.equals("s")) {
                    // A sound or picture file: the app has no media, so the file name is dropped.
                    int close = body.indexOf("[/s]", i);
                    i = close < 0 ? length : close + 4;
                } else {
                    appendTag(html, name, tag);
                }
            } else {
                appendEscaped(html, c);
                i++;
            }
        }
        return html.toString();
    }

    /**
     * Writes the HTML for one formatting tag. Tags that only mark zones of the card ([trn], [lang],
     * [t], [*], [!trs], ...) and unknown ones leave nothing.
     */
    private void appendTag(StringBuilder html, String name, String tag) {
        if (name.matches("/?(b|i|u|sup|sub)")) {
            html.append('<').append(name).append('>');
        } else if (name.equals("c")) {
            String[] parts = tag.split("\\s+", 2);
            String color = parts.length > 1 ? colorValue(parts[1].trim()) : DEFAULT_COLOR;
            if (color != null) {
                html.append("<font color=\"").append(color).append("\">");
            } else {
                html.append("<font>");
            }
        } else if (name.equals("/c") || name.equals("/ex")) {
            html.append("</font>");
        } else if (name.equals("ex")) {
            html.append("<font color=\"").append(EXAMPLE_COLOR).append("\">");
        } else if (name.equals("p")) {
            html.append("<i><font color=\"").append(DEFAULT_COLOR).append("\">");
        } else if (name.equals("/p")) {
            html.append("</font></i>");
        } else if (name.equals("com")) {
            html.append("<i>");
        } else if (name.equals("/com")) {
            html.append("</i>");
        } else if (name.matches("m[0-9]?")) {
            int level = name.length() > 1 ? name.charAt(1) - '0' : 0;
            for (int l = 0; l < level; l++) {
                html.append(INDENT);
            }
        }
    }

    private void appendLink(StringBuilder html, String target) {
        html.append("<a href=\"");
        appendEscaped(html, target);
        html.append("\">");
        appendEscaped(html, target);
        html.append("</a>");
    }

    /**
     * The text of a piece of DSL without its tags and escapes, e.g. the title a [ref] points to.
     */
    private static String plainText(String dsl) {
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < dsl.length()) {
            char c = dsl.charAt(i);
            if (c == '\\' && i + 1 < dsl.length()) {
                text.append(dsl.charAt(i + 1));
                i += 2;
            } else if (c == '[' && dsl.indexOf(']', i + 1) >= 0) {
                i = dsl.indexOf(']', i + 1) + 1;
            } else {
                text.append(c);
                i++;
            }
        }
        return text.toString().trim();
    }

    private static void appendEscaped(StringBuilder html, String text) {
        for (int i = 0; i < text.length(); i++) {
            appendEscaped(html, text.charAt(i));
        }
    }

    private static void appendEscaped(StringBuilder html, char c) {
        if (c == '&') {
            html.append("&amp;");
        } else if (c == '<') {
            html.append("&lt;");
        } else if (c == '>') {
            html.append("&gt;");
        } else if (c == '"') {
            html.append("&quot;");
        } else {
            html.append(c);
        }
    }

    /**
     * "#rrggbb" for a DSL colour name, or null for one neither the table nor Color knows.
     */
    private static String colorValue(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (COLORS.containsKey(lower)) {
            return COLORS.get(lower);
        }
        try {
            return String.format("#%06X", Color.parseColor(lower) & 0xFFFFFF);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
