package com.rensavik.bridge.receipt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Fallback renderer for receipts carrying characters the printer's code page
 * cannot encode (Arabic, Hebrew, Thai, Devanagari, CJK, ...).
 *
 * The receipt is rendered to a black and white picture with {@code java.awt}
 * and sent as ESC/POS raster commands.
 *
 * Layout follows the printer's character grid:
 *
 *   - monospace text is sized so one character is one column cell;
 *   - runs of two or more spaces separate columns (label, quantity, value);
 *   - {@code a} sets the row alignment; when a row carries a value after the
 *     label the value is placed at its column or the right edge and the
 *     label wraps so it does not run into it.
 *
 * Other scripts get their own font fallback chain, and Han characters are
 * drawn in Japanese, Korean or Chinese fonts depending on the receipt.
 */
public final class RasterReceipt {
    private static final byte ESC = 0x1B;
    private static final byte GS  = 0x1D;

    /** Upper limit on the picture height in dots. */
    private static final int MAX_HEIGHT = 30000;

    /** Mean gray level of a supersampled block below which the dot prints
     *  black. */
    private static final int THRESHOLD = 153;

    /** Supersampling factor: render at Nx the target dot size, then box-
     *  downsample. */
    private static final int SUPER = 3;

    /** Smallest column cell in printed dots. */
    private static final double MIN_CELL = 12.0;

    /** Floor of the proportional glyph size in printed dots. */
    private static final float MIN_SIZE = 24f;

    /** Advance of a monospace glyph as a fraction of its size, used to size
     *  the glyph so one character fills one column cell. */
    private static final float MONO_ADVANCE = 0.56f;

    /** Vertical stretch applied to monospace fonts. */
    private static final double MONO_STRETCH = 1.15;

    /** Label, one space, then a trailing amount with an optional short
     *  prefix such as a currency sign. */
    private static final Pattern TAIL_AMOUNT =
            Pattern.compile("^(.*?\\S) ((?:[-+]?\\S{1,4} )?[-+]?\\d[\\d.,]*)$");

    /** Monospace families, drawn on the column grid. */
    private static final String[] MONO = {
        "Consolas|B", "Lucida Console|P", "Courier New|B"
    };

    /** Families for Latin and every script without a chain of its own. */
    private static final String[] LATIN = {
        "Consolas|B", "Segoe UI Semibold|P", "Segoe UI|B", "Arial|B",
        "Tahoma|B"
    };

    private static final String[] ARABIC = {
        "Segoe UI Semibold|P", "Segoe UI|B", "Arial|P", "Tahoma|P",
        "Microsoft Sans Serif|P"
    };

    private static final String[] HEBREW = {
        "Segoe UI Semibold|P", "Segoe UI|B", "Arial|B", "Tahoma|B", "David|B"
    };

    private static final String[] THAI = {
        "Leelawadee UI|B", "Leelawadee|B", "Tahoma|B", "Microsoft Sans Serif|P"
    };

    private static final String[] JAPANESE = {
        "Yu Gothic UI Semibold|P", "Yu Gothic|B", "Meiryo|B", "MS Gothic|P",
        "MS UI Gothic|P", "Microsoft YaHei|B", "SimSun|P"
    };

    private static final String[] KOREAN = {
        "Malgun Gothic|B", "Gulim|P", "Dotum|P", "Batang|P"
    };

    private static final String[] CHINESE = {
        "Microsoft YaHei|B", "Microsoft YaHei UI|B", "SimHei|P", "SimSun|P",
        "Microsoft JhengHei|B", "Yu Gothic|B", "MS Gothic|P"
    };

    private static final String[] INDIC = {
        "Nirmala UI Semibold|P", "Nirmala UI|B", "Mangal|B", "Arial Unicode MS|P"
    };

    /** Last resort for characters the named families cannot draw. */
    private static final String[] LAST = {
        "Segoe UI Semibold|P", "Segoe UI Symbol|P", "Arial Unicode MS|P",
        "Arial|B", "Dialog|B"
    };

    /** Installed family names, listed once and cached. */
    private static volatile Set<String> families;

    private RasterReceipt() { }

    /** True when any printed row carries a character outside printable
     *  ASCII that {@code cp}, the printer's code page, cannot encode. */
    public static boolean needed(JSONArray rows, Charset cp) {
        CharsetEncoder enc = cp == null ? null : cp.newEncoder();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Feed rows print no characters and are skipped.
            if (r == null || r.has("feed")) continue;
            // Rule rows are checked by their rule character, others by text
            String s = EscPos.printable(r.has("line") ? r.optString("line", "-") : r.optString("t", ""));
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                // Printable ASCII never calls for the raster.
                if (c >= 0x20 && c < 0x7F) continue;
                // Without a code page any character outside printable ASCII calls for the raster;
                // surrogate halves always do.
                if (enc == null || Character.isSurrogate(c) || !enc.canEncode(c)) return true;
            }
        }
        return false;
    }

    /** The printer's width in dots: an explicit {@code dots} between 200 and
     *  2400, rounded down to a multiple of 8, else 384 for 58 mm paper and
     *  576 otherwise. */
    public static int dots(JSONObject receipt, JSONObject settings) {
        int d = receipt.optInt("dots", settings.optInt("dots", 0));
        // Example: 590 dots becomes 584; the receipt's value takes precedence over the settings'.
        if (d >= 200 && d <= 2400) return d - (d % 8);
        String paper = String.valueOf(settings.opt("paper")).trim();
        // Paper given as 58 or 58.0 means 384 dots; anything else, missing included, means 576.
        return ("58".equals(paper) || "58.0".equals(paper)) ? 384 : 576;
    }

    /** Build the ESC/POS raster bytes for a receipt, sent in bands of
     *  {@code band} rows (24 to 255, default 48).
     *
     *  @param cols    character grid of the printer's text mode; sizes the
     *                 column cell */
    public static byte[] escpos(JSONObject receipt, JSONObject settings,
                                int cols) throws Exception {
        BufferedImage img = render(receipt, settings, cols);
        int band = settings.optInt("band", 48);
        // Band heights outside 24..255 fall back to 48.
        if (band < 24 || band > 255) band = 48;
        return bands(img, band);
    }

    /** Rasterize to a 1-bit binary BufferedImage (0 = black, 1 = white),
     *  the format {@link #bands} packs into graphics commands. */
    public static BufferedImage render(JSONObject receipt, JSONObject settings,
                                       int cols) throws Exception {
        JSONArray rows = receipt.optJSONArray("rows");
        if (rows == null || rows.length() == 0)
            throw new IllegalArgumentException("The receipt has nothing to print");

        int width = dots(receipt, settings);
        // The column count is clamped to 16..96 so the cell size stays bounded.
        Layout layout = new Layout(width, Math.max(16, Math.min(96, cols)),
                                   hint(receipt, settings, rows));

        // Lay the rows out first so the raster is exactly as tall as the
        // receipt
        List<Row> laid = new ArrayList<Row>();
        int height = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            Row row = layout.row(r);
            laid.add(row);
            height += row.height;
            // Checked while summing, so an overlong receipt is refused before any picture is
            // allocated.
            if (height > MAX_HEIGHT)
                throw new IllegalArgumentException(
                    "The receipt is too long to print as a picture");
        }
        // At least 8 dot rows, so the picture is never empty.
        height = Math.max(8, height);

        BufferedImage bw = new BufferedImage(width, height,
                                             BufferedImage.TYPE_BYTE_BINARY);
        int[] white = new int[width];
        Arrays.fill(white, 1);
        // A new TYPE_BYTE_BINARY image starts with every sample 0, which this format prints as
        // black, so each row is set to 1 (white) before any row is stamped.
        for (int y = 0; y < height; y++) bw.getRaster().setSamples(0, y, width, 1, 0, white);

        int y = 0;
        for (Row row : laid) {
            // Rows with neither a rule nor lines, such as feeds and blank text, only advance y.
            if (row.height > 0 && (row.rule > 0 || !row.lines.isEmpty()))
                stamp(bw, row, y, width);
            y += row.height;
        }
        return bw;
    }

    /** Draw one row at {@code y0}, supersampled in gray and box-downsampled
     *  to black and white. */
    private static void stamp(BufferedImage bw, Row row, int y0, int width) {
        // Example: a 576-dot wide, 32-dot tall row is drawn into a 1728 by 96 gray buffer.
        BufferedImage big = new BufferedImage(width * SUPER, row.height * SUPER,
                                              BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = big.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, big.getWidth(), big.getHeight());
            g.setColor(Color.BLACK);
            hints(g);
            // Scaling after the white fill lets rows draw in printed dots while the buffer holds
            // SUPER times as many pixels each way.
            g.scale(SUPER, SUPER);
            row.draw(g, 0);
        } finally {
            g.dispose();
        }

        int bigW = width * SUPER;
        // Holds SUPER supersampled scanlines, which make one output row of dots; sample (dx, dy)
        // of dot x sits at dy * bigW + x * SUPER + dx.
        int[] px = new int[bigW * SUPER];
        int[] out = new int[width];
        int area = SUPER * SUPER;
        // A block prints black when the sum of its SUPER x SUPER gray samples is under THRESHOLD
        // times the block area; with SUPER 3 that is 153 * 9 = 1377, a mean gray below 153.
        int cut = THRESHOLD * area;
        // Also stops at the picture's bottom edge.
        for (int y = 0; y < row.height && y0 + y < bw.getHeight(); y++) {
            big.getRaster().getSamples(0, y * SUPER, bigW, SUPER, 0, px);
            for (int x = 0; x < width; x++) {
                int s = 0;
                int base = x * SUPER;
                for (int dy = 0; dy < SUPER; dy++) {
                    int o = dy * bigW + base;
                    for (int dx = 0; dx < SUPER; dx++) s += px[o + dx];
                }
                out[x] = s < cut ? 0 : 1;
            }
            bw.getRaster().setSamples(0, y0 + y, width, 1, 0, out);
        }
    }

    private static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                           RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        // Fractional metrics keep drawn advances consistent with the fractional FontRenderContext
        // used for layout.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                           RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                           RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** Pack the binary BufferedImage (0 = black) into bands of GS v 0. */
    static byte[] bands(BufferedImage bw, int band) {
        int w = bw.getWidth(), h = bw.getHeight();
        int wb = (w + 7) / 8;
        // Sized for the pixel bytes plus an 8-byte header per band and the leading ESC a.
        ByteArrayOutputStream out = new ByteArrayOutputStream(
            wb * h + (h / band + 1) * 8 + 8);

        // ESC a 0: left-align the picture
        out.write(ESC); out.write('a'); out.write(0);

        int[] line = new int[w];
        for (int y0 = 0; y0 < h; y0 += band) {
            int bh = Math.min(band, h - y0);
            // GS v 0 with mode 0, then the width in bytes and the band height, each low byte
            // first; 576 dots is 72 bytes per row.
            out.write(GS); out.write('v'); out.write('0');
            out.write(0);
            out.write(wb & 0xff);
            out.write((wb >> 8) & 0xff);
            out.write(bh & 0xff);
            out.write((bh >> 8) & 0xff);
            for (int y = y0; y < y0 + bh; y++) {
                bw.getRaster().getSamples(0, y, w, 1, 0, line);
                for (int xb = 0; xb < wb; xb++) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        // Bits go most significant first, so the leftmost dot is 0x80; bits past
                        // the width in the last byte stay 0 and print white.
                        if (x < w && line[x] == 0) b |= 0x80 >> bit;
                    }
                    out.write(b);
                }
            }
        }
        return out.toByteArray();
    }

    /** Han disambiguation tag: "zh" (default), "ko" or "ja". Chinese and
     *  Japanese ideographs are the SAME codepoints drawn differently, so the
     *  font fallback must know the language to pick glyph shapes. */
    private static String hint(JSONObject receipt, JSONObject settings, JSONArray rows) {
        // The receipt's lang takes precedence over the settings' one; lowering with a fixed locale
        // keeps the prefix test independent of the default locale.
        String lang = receipt.optString("lang",
                          settings.optString("lang", "")).toLowerCase(Locale.ENGLISH);
        boolean kana = false, hangul = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            String s = r == null ? "" : r.optString("t", "");
            for (int k = 0; k < s.length(); k++) {
                Character.UnicodeScript sc = script(s.codePointAt(k));
                if (sc == Character.UnicodeScript.HIRAGANA
                        || sc == Character.UnicodeScript.KATAKANA) kana = true;
                else if (sc == Character.UnicodeScript.HANGUL) hangul = true;
            }
        }
        // Kana in any row, or a Japanese tag, outranks Hangul, so a receipt with both kana and
        // Hangul is tagged "ja".
        if (kana || lang.startsWith("ja")) return "ja";
        if (hangul || lang.startsWith("ko")) return "ko";
        return "zh";
    }

    private static Character.UnicodeScript script(int cp) {
        try {
            return Character.UnicodeScript.of(cp);
        } catch (Exception e) {
            // UnicodeScript.of throws for values outside the code point range; those count as
            // UNKNOWN.
            return Character.UnicodeScript.UNKNOWN;
        }
    }

    private static Set<String> families() {
        Set<String> f = families;
        if (f == null) {
            f = new HashSet<String>();
            try {
                for (String n : GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getAvailableFontFamilyNames(Locale.ENGLISH))
                    f.add(n.toLowerCase(Locale.ENGLISH));
            } catch (Throwable e) {
                // When families cannot be listed only Dialog counts as installed, so pick always
                // ends at Dialog.
                f.add("dialog");
            }
            // Concurrent first calls may each build a set; whichever is written last is kept.
            families = f;
        }
        return f;
    }

    /** Cache of derived fonts, keyed by family, weight, size and stretch. */
    private static final Map<String, Font> FONTS =
            new HashMap<String, Font>();

    /**
     * Synchronized because FONTS is a plain HashMap shared by all callers.
     */
    static synchronized Font font(String family, boolean bold, float size,
                                  double stretch) {
        String key = family + "|" + bold + "|" + size + "|" + stretch;
        Font f = FONTS.get(key);
        if (f == null) {
            // Created at size 1 and derived to the float size, which the int constructor cannot
            // take; the stretch scales height only and leaves the advance unchanged.
            f = new Font(family, bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(size);
            if (stretch != 1.0)
                f = f.deriveFont(AffineTransform.getScaleInstance(1.0, stretch));
            FONTS.put(key, f);
        }
        return f;
    }

    /** A laid-out row: content lines at their x, or a rule. */
    private static final class Row {
        int height;
        int rule;                    // 1 = single, 2 = double
        int width;
        int hs = 1, vs = 1;          // horizontal and vertical magnification
        boolean bold;                // doubled by offsets instead of a font
        final List<Line> lines = new ArrayList<Line>();
        final List<Integer> lineHeights = new ArrayList<Integer>();

        Row(int height) { this.height = height; }
        void add(Line l) { lines.add(l); }

        void finish(int base) {
            int h = 0;
            for (Line l : lines) {
                // Each line is at least the base height and at least its ink plus 4 dots, then
                // multiplied by the vertical magnification.
                int lh = Math.max(base, (int) Math.ceil(l.ascent + l.descent + 4));
                lh *= vs;
                lineHeights.add(lh);
                h += lh;
            }
            // A row is never shorter than one magnified base line, even with no lines.
            height = Math.max(h, base * vs);
        }

        void draw(Graphics2D g, int y) {
            if (rule > 0) {
                int mid = y + height / 2;
                if (rule == 2) {
                    // A double rule is two 2-dot bars with a 4-dot gap around the row's middle; a
                    // single rule is one 2-dot bar.
                    g.fillRect(0, mid - 4, width, 2);
                    g.fillRect(0, mid + 2, width, 2);
                } else {
                    g.fillRect(0, mid - 1, width, 2);
                }
                return;
            }
            int top = y;
            for (int i = 0; i < lines.size(); i++) {
                Line l = lines.get(i);
                int lh = lineHeights.get(i);
                // Slack and baseline are in unscaled units because each part is drawn after
                // g.scale(hs, vs); extra height is split evenly above and below the ink.
                float slack = (lh / (float) vs - (l.ascent + l.descent)) / 2f;
                float base = slack + l.ascent;
                for (int k = 0; k < l.parts.size(); k++) {
                    for (int strike = 0; strike < (bold ? 2 : 1); strike++) {
                        AffineTransform save = g.getTransform();
                        // The second strike of a bold row is the same layout shifted one dot
                        // right.
                        g.translate(l.xs.get(k) + strike, top);
                        g.scale(hs, vs);
                        l.parts.get(k).draw(g, 0, base);
                        g.setTransform(save);
                    }
                }
                top += lh;
            }
        }
    }

    private static final class Line {
        final List<TextLayout> parts = new ArrayList<TextLayout>();
        final List<Double> xs = new ArrayList<Double>();
        float ascent, descent;
        int hs = 1;

        Line put(TextLayout tl, double x, int hs) {
            parts.add(tl);
            xs.add(x);
            // The line keeps the magnification of the last part added; all parts of a row share
            // it.
            this.hs = hs;
            ascent = Math.max(ascent, tl.getAscent());
            // Half the leading is counted below the baseline to space the lines.
            descent = Math.max(descent, tl.getDescent() + tl.getLeading() * 0.5f);
            return this;
        }

        /**
         * Right edge in dots of the furthest-reaching part, magnification included.
         */
        double right() {
            double r = 0;
            for (int i = 0; i < parts.size(); i++)
                r = Math.max(r, xs.get(i) + vis(parts.get(i)) * hs);
            return r;
        }
    }

    private static final class Layout {
        final int width, cols;
        final double cell;
        final float size, monoSize;
        final int lineH;
        final String han;
        final FontRenderContext frc = new FontRenderContext(null, true, true);

        Layout(int width, int cols, String han) {
            this.width = width;
            this.cols = cols;
            // Example: 576 dots over 48 columns gives a 12-dot cell, a monospace size of 12 / 0.56
            // = 21.4, a proportional size of 24 (MIN_SIZE) and lineH = ceil(24 * 1.3) = 32.
            cell = Math.max(MIN_CELL, (double) width / cols);
            // One character exactly one cell (see MONO_ADVANCE)
            monoSize = (float) (cell / MONO_ADVANCE);
            // Proportional text is never smaller than MIN_SIZE
            size = Math.max(MIN_SIZE, monoSize);
            lineH = (int) Math.ceil(size * 1.3);
            this.han = han;
        }

        /** Font chain for a codepoint's script. */
        String[] chain(int cp) {
            switch (script(cp)) {
                case ARABIC: case SYRIAC: case THAANA: return ARABIC;
                case HEBREW:    return HEBREW;
                case THAI: case LAO: return THAI;
                case HIRAGANA: case KATAKANA: return JAPANESE;
                case HANGUL:    return KOREAN;
                case HAN:
                case BOPOMOFO:
                    // Han and Bopomofo follow the receipt-wide hint, since their glyph shapes
                    // differ by language.
                    return "ja".equals(han) ? JAPANESE
                         : "ko".equals(han) ? KOREAN : CHINESE;
                case DEVANAGARI: case BENGALI: case GURMUKHI: case GUJARATI:
                case ORIYA: case TAMIL: case TELUGU: case KANNADA:
                case MALAYALAM: case SINHALA:
                    return INDIC;
                // COMMON codepoints at or above U+3000 take the Asian chain chosen by the hint;
                // the rest, such as digits and ASCII punctuation, go to the monospace grid.
                case COMMON:
                    // Fullwidth forms and CJK symbols belong to the Asian
                    // font of the row so 、。（） keep their advance
                    if (cp >= 0x3000 || (cp >= 0xFF00 && cp <= 0xFFEF))
                        return "ja".equals(han) ? JAPANESE
                             : "ko".equals(han) ? KOREAN : CHINESE;
                    return MONO;
                default:        return LATIN;
            }
        }

        /** First installed family, in the script's chain and then the
         *  last-resort list, that can draw the codepoint; Dialog otherwise. */
        Font pick(int cp, boolean bold) {
            Set<String> have = families();
            for (String[] list : new String[][] { chain(cp), LAST }) {
                for (String entry : list) {
                    int bar = entry.indexOf('|');
                    String fam = entry.substring(0, bar);
                    boolean heavy = entry.endsWith("|B");
                    // Dialog is accepted without being in the installed list; names are compared
                    // in lowercase as families() stores them.
                    if (have.contains(fam.toLowerCase(Locale.ENGLISH))
                            || "Dialog".equals(fam)) {
                        // Monospace families are sized to the column cell
                        // and stretched vertically
                        boolean mono = list == MONO
                            || (list == LATIN && isMonoName(fam));
                        // In LATIN this is only Consolas, the one family also listed in MONO.
                        Font f = mono ? font(fam, heavy, monoSize, MONO_STRETCH)
                                      : font(fam, heavy, size, 1);
                        // An installed family may still lack the glyph, so each candidate is
                        // tested for this codepoint.
                        if (f.canDisplay(cp)) return f;
                    }
                }
            }
            // Dialog bold at the proportional size when no listed font can draw the codepoint.
            return font("Dialog", true, size, 1);
        }

        /** Attach one font per run of characters. Combining marks, and
         *  punctuation the previous non-monospace font can draw, stay with
         *  the previous run so shaping context is kept across them. */
        AttributedString styled(String s, boolean bold) {
            AttributedString as = new AttributedString(s);
            Font prev = null;
            int start = 0, i = 0;
            while (i < s.length()) {
                int cp = s.codePointAt(i);
                int n = Character.charCount(cp);
                Character.UnicodeScript sc = script(cp);
                // Combining marks always join the previous run; other COMMON punctuation below
                // U+3000 joins only if the previous font is not monospace and can draw it.
                boolean joinPrev = prev != null
                    && (sc == Character.UnicodeScript.INHERITED
                        || (sc == Character.UnicodeScript.COMMON
                            && !Character.isLetterOrDigit(cp) && cp < 0x3000
                            && !isMonoFamily(prev) && prev.canDisplay(cp)));
                Font f = joinPrev ? prev : pick(cp, bold);
                // A run ends only when the font changes; the last run is closed after the loop.
                if (prev != null && !f.equals(prev)) {
                    as.addAttribute(TextAttribute.FONT, prev, start, i);
                    start = i;
                }
                prev = f;
                i += n;
            }
            if (prev != null) as.addAttribute(TextAttribute.FONT, prev, start, s.length());
            return as;
        }

        boolean isMonoFamily(Font f) {
            return isMonoName(f.getFamily(Locale.ENGLISH));
        }

        boolean isMonoName(String fam) {
            for (String m : MONO)
                if (m.substring(0, m.indexOf('|')).equalsIgnoreCase(fam))
                    return true;
            return false;
        }

        /** Break into visual lines no wider than {@code max} dots. */
        List<TextLayout> wrap(String s, boolean bold, float max) {
            List<TextLayout> out = new ArrayList<TextLayout>();
            if (s.isEmpty()) return out;
            LineBreakMeasurer m = new LineBreakMeasurer(styled(s, bold).getIterator(), frc);
            // The width never drops below one em, so a narrow column still makes progress on each
            // line.
            float w = Math.max(size, max);
            while (m.getPosition() < s.length()) {
                int before = m.getPosition();
                TextLayout tl = m.nextLayout(w);
                // Stops when the measurer returns nothing or does not advance, which would
                // otherwise loop forever.
                if (tl == null || m.getPosition() == before) break;
                out.add(tl);
            }
            return out;
        }

        /** Unbreakable single segment (amount values must stay whole). */
        TextLayout one(String s, boolean bold) {
            // Not passed through the line breaker, so the value is never split.
            return new TextLayout(styled(s, bold).getIterator(), frc);
        }

        Row row(JSONObject r) {
            if (r.has("feed")) {
                // Feed counts are clamped to 0..10 lines; a non-numeric count means 1.
                int n = Math.max(0, Math.min(10, r.optInt("feed", 1)));
                return new Row(n * lineH);
            }
            if (r.has("line")) {
                String ch = r.optString("line", "-");
                Row row = new Row(lineH);
                // A rule whose character starts with '=' is double, any other single.
                row.rule = ch.startsWith("=") ? 2 : 1;
                row.width = width;
                return row;
            }
            String s = EscPos.printable(r.optString("t", ""));
            String a = r.optString("a", "l");
            char align = a.isEmpty() ? 'l' : a.charAt(0);
            boolean bold = r.optBoolean("b", false);
            String sz = r.optString("s", "n").toLowerCase(Locale.ENGLISH);
            // w, dw and big double the width; h, dh and big double the height; dwh does both.
            int hs = ("dw".equals(sz) || "dwh".equals(sz) || "w".equals(sz)
                      || "big".equals(sz)) ? 2 : 1;
            int vs = ("dh".equals(sz) || "dwh".equals(sz) || "h".equals(sz)
                      || "big".equals(sz)) ? 2 : 1;

            // Rows are tall enough for the base cell and grow with lines
            Row row = new Row(0);
            row.bold = bold;
            row.hs = hs;
            row.vs = vs;

            // Leading spaces are the indent
            int lead = 0;
            while (lead < s.length() && s.charAt(lead) == ' ') lead++;
            String body = trimRight(s);
            if (body.trim().isEmpty()) {
                // Whitespace-only rows keep one line of height, magnified.
                row.height = lineH * vs;
                return row;
            }

            // A magnified line spans proportionally fewer columns
            double cw = cell * hs;
            // Example: 48 columns at double width leave 24 visual columns of 24 dots each.
            int vcols = Math.max(1, cols / hs);
            List<int[]> segs = segments(body, lead);

            // A full-width row without a column gap: split a trailing amount
            // off so it can be aligned like a value column
            if (segs.size() == 1 && align == 'l' && body.length() >= vcols) {
                // Example: "Total EUR 12.50" gives label "Total" and value "EUR 12.50"; match
                // positions are relative to lead, hence the offsets added below.
                Matcher mt = TAIL_AMOUNT.matcher(body.substring(lead));
                if (mt.matches()) {
                    int cut = lead + mt.start(2);
                    segs.clear();
                    segs.add(new int[] { lead, lead + mt.end(1) });
                    segs.add(new int[] { cut, body.length() });
                }
            }

            if (segs.size() == 1 || align == 'c' || align == 'r') {
                // Whole row flows as one block, aligned as a unit
                int[] sg = segs.get(0);
                String text = body.substring(sg[0], segs.get(segs.size() - 1)[1]);
                // The indent applies only to left-aligned text; centred and right-aligned lines
                // use the full width.
                double indent = align == 'l' ? sg[0] * cw : 0;
                // Wrap width is divided by hs because each layout is scaled by hs when drawn.
                List<TextLayout> lines = wrap(text, bold, (float) ((width - indent) / hs));
                // A right-to-left first line right-aligns the whole block, leaving the indent on
                // the right plus a 1-dot margin.
                boolean rtl = !lines.isEmpty() && !lines.get(0).isLeftToRight();
                for (TextLayout tl : lines) {
                    double vw = vis(tl) * hs;
                    double x;
                    if (align == 'c') x = (width - vw) / 2;
                    else if (align == 'r' || rtl) x = width - indent - vw - 1;
                    else x = indent;
                    row.add(new Line().put(tl, x, hs));
                }
                row.finish(lineH);
                return row;
            }

            // The value is drawn unbroken from the last segment
            int[] last = segs.get(segs.size() - 1);
            TextLayout valueTl = one(body.substring(last[0], last[1]), bold);
            // Two dots of margin so the value's ink does not touch the edge.
            double valueW = vis(valueTl) * hs + 2;
            // A value ending in the last columns is anchored at the right
            // edge; other values keep their own column
            boolean toEdge = last[1] >= vcols - 1;
            // Example: with 48 columns a value ending at index 47 or later is pushed to the right
            // edge; one ending earlier starts at its own column times the cell width.
            double valueX = toEdge ? width - valueW : last[0] * cw;
            // A value that would overrun the paper is pulled back to end at the right edge.
            if (valueX + valueW > width) valueX = width - valueW;

            // The label wraps before the next column (a middle column or the
            // value), keeping a gap of part of a cell
            int[] first = segs.get(0);
            double labelX = first[0] * cw;
            double nextX = segs.size() > 2
                ? Math.min(valueX, segs.get(1)[0] * cw) : valueX;
            // The label stops 0.6 of a cell before the next column, 7.2 dots with a 12-dot cell,
            // but is still given at least four cells.
            double labelMax = nextX - labelX - cell * 0.6;
            List<TextLayout> labels = wrap(body.substring(first[0], first[1]),
                                           bold, (float) (Math.max(cell * 4, labelMax) / hs));
            // A label that yields no layouts still gets one blank line for the value to ride.
            if (labels.isEmpty()) labels.add(one(" ", bold));

            List<Line> lines = new ArrayList<Line>();
            for (TextLayout tl : labels) lines.add(new Line().put(tl, labelX, hs));
            // With middle columns the value rides the first line, otherwise
            // the last label line
            int valueLine = segs.size() > 2 ? 0 : lines.size() - 1;
            Line vl = lines.get(valueLine);
            // The value must clear the label by 0.3 of a cell, otherwise it gets its own line
            // below.
            if (vl.right() > valueX - cell * 0.3) {
                // The label still reaches the value: drop onto a fresh line
                // rather than print over it
                vl = new Line();
                lines.add(vl);
            }
            vl.put(valueTl, valueX, hs);
            // Middle columns are drawn on the first line at their own column
            for (int k = 1; k < segs.size() - 1; k++) {
                int[] sg = segs.get(k);
                // Middle columns always go on the first line, even when the value moved to a new
                // line.
                lines.get(0).put(one(body.substring(sg[0], sg[1]), bold),
                                 sg[0] * cw, hs);
            }
            for (Line l : lines) row.add(l);
            row.finish(lineH);
            return row;
        }
    }

    /** Visible width of a layout: the larger of its visible advance and the
     *  right edge of its ink bounds. */
    static double vis(TextLayout tl) {
        // Ink can reach past the advance, so the wider of the two is used to keep glyphs from
        // being clipped or overlapped.
        return Math.max(tl.getVisibleAdvance(), tl.getBounds().getMaxX());
    }

    private static String trimRight(String s) {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') e--;
        return s.substring(0, e);
    }

    /** Content segments of a row, as {start, endExclusive} pairs. Single
     *  spaces stay inside a segment (they are the label's words); two or
     *  more end the segment. */
    private static List<int[]> segments(String s, int from) {
        List<int[]> out = new ArrayList<int[]>();
        int i = from, n = s.length();
        while (i < n) {
            int st = i, end = i;
            while (i < n) {
                // Only a run of two or more spaces ends a segment. Example: "Tea  2  3.50" gives
                // {0,3}, {5,6} and {8,12}.
                if (s.charAt(i) == ' ' && i + 1 < n && s.charAt(i + 1) == ' ') break;
                i++;
                end = i;
            }
            out.add(new int[] { st, end });
            while (i < n && s.charAt(i) == ' ') i++;
        }
        // A start at or past the end still yields one empty segment, so segs.get(0) always exists.
        if (out.isEmpty()) out.add(new int[] { from, n });
        return out;
    }
}
