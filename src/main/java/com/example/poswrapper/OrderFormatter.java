/*
 * Builds printable output from one order JSON string in two forms: ESC/POS byte streams for the
 * Bluetooth, iMin and SUNMI drivers, and an HTML page for the Android print service and the
 * preview. escPos and html each parse the JSON and read the paper settings through prefs. receipt
 * and labels walk the same sections and items with the private helpers and write through the
 * EscPos builder, which starts every stream with a printer reset and ends each slip with cut. Most
 * missing keys fall back to empty text or an empty section list, while unparsable JSON throws.
 */
package com.example.poswrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * OrderFormatter
 * ──────────────
 * Turns the order JSON of the web page (site_name, id and "_sections", each with a label and
 * either "fields" {label, value} or "items" {qty, name, total, extras}) into what the drivers
 * print: ESC/POS bytes for the thermal printers, HTML for the Android print service and the
 * preview. Paper width, margin and template come from the "pos_cfg" settings.
 */
final class OrderFormatter {

    /**
     * Prefix bytes of the commands that EscPos writes.
     */
    private static final byte ESC = 0x1B, GS = 0x1D;
    /** Printers take text in code page WPC1252, selected by ESC t 16. */
    private static final Charset TEXT = Charset.forName("windows-1252");

    /**
     * Shared by every template; the preset's or the custom CSS is appended after it, so it can
     * override these rules.
     */
    private static final String BASE_CSS =
            "h1,.order{text-align:center;margin:2px 0}h2{margin:8px 0 2px}"
            + "table{width:100%;border-collapse:collapse}td{vertical-align:top}"
            + "td.r{text-align:right;white-space:nowrap}.extra{padding-left:1em;font-size:90%}";
    private static final String CLASSIC_CSS =
            "body{font-family:monospace;font-size:12px}h1{font-size:16px}"
            + "h2{font-size:12px;border-top:1px dashed #000}";
    private static final String MODERN_CSS =
            "body{font-family:sans-serif;font-size:15px}h1{font-size:22px}"
            + "h2{font-size:16px;border-bottom:1px solid #999}";
    private static final String CONTRAST_CSS =
            "body{font-family:sans-serif;font-size:16px;font-weight:bold;color:#000}"
            + "h1{font-size:24px}h2{background:#000;color:#fff;padding:2px 4px}";

    private OrderFormatter() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
    }

    /** Characters a line: 32 on 58 mm paper, 48 on 80 mm and wider. */
    static int columns(int paperWidthMm) {
        // Any width below 80 counts as narrow: 58 and 76 both give 32 columns, while 80 and 112
        // give 48.
        return paperWidthMm < 80 ? 32 : 48;
    }

    /** The ESC/POS bytes of the order for the stored paper width: a receipt, or labels. */
    static byte[] escPos(Context context, String orderJson, boolean labels) throws JSONException {
        // With no stored width the default of 58 mm applies, so output is laid out for 32 columns.
        int columns = columns(prefs(context).getInt("print_paper_width_mm", 58));
        JSONObject order = new JSONObject(orderJson);
        return labels ? labels(order, columns) : receipt(order, columns);
    }

    static byte[] receipt(JSONObject order, int columns) {
        EscPos out = header(order);
        JSONArray sections = sections(order);
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            // Each section opens with a dashed rule across the full width and its label in bold;
            // bold is switched off again so the rows under it print normal.
            out.line(repeat('-', columns)).bold(true).line(section.optString("label")).bold(false);
            JSONArray fields = section.optJSONArray("fields");
            for (int f = 0; fields != null && f < fields.length(); f++) {
                JSONObject field = fields.optJSONObject(f);
                out.line(twoColumns(field.optString("label"), field.optString("value"), columns));
            }
            JSONArray items = section.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Example on 32 columns: {qty:2, name:"Tea", total:3.5} gives "2x Tea", 22 spaces,
                // then "3.50" at the right edge.
                out.line(twoColumns(itemName(item), amount(item.opt("total")), columns));
                JSONArray extras = item.optJSONArray("extras");
                for (int e = 0; extras != null && e < extras.length(); e++) {
                    // Extras are indented under their item and are not wrapped or cut to the
                    // column width.
                    out.line("   + " + extras.optString(e));
                }
            }
        }
        // A closing rule, then feed and cut; cut returns the whole buffer, so it must be the last
        // call on this builder.
        return out.line(repeat('-', columns)).cut();
    }

    /** One label per item line of the order, each cut off on its own. */
    static byte[] labels(JSONObject order, int columns) {
        // Items from every section are gathered first, so the total is known for the "n/total"
        // counter on each label.
        List<JSONObject> items = new ArrayList<>();
        JSONArray sections = sections(order);
        for (int s = 0; s < sections.length(); s++) {
            JSONArray sectionItems = sections.optJSONObject(s).optJSONArray("items");
            for (int i = 0; sectionItems != null && i < sectionItems.length(); i++) {
                items.add(sectionItems.optJSONObject(i));
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            // Every label repeats the site and order header, because each one is cut off as a
            // separate slip.
            EscPos label = header(order).line(repeat('-', columns)).bold(true).line(itemName(item)).bold(false);
            JSONArray extras = item.optJSONArray("extras");
            for (int e = 0; extras != null && e < extras.length(); e++) {
                label.line("+ " + extras.optString(e));
            }
            // With an empty left side the counter is right-aligned: "2/5" on 32 columns gets 29
            // spaces before it.
            byte[] bytes = label.line(twoColumns("", (i + 1) + "/" + items.size(), columns)).cut();
            all.write(bytes, 0, bytes.length);
        }
        // An order with no items gives an empty array, so nothing prints, not even a header.
        return all.toByteArray();
    }

    /** The order as an HTML page in the stored template, paper width and margin. */
    static String html(Context context, String orderJson) throws JSONException {
        SharedPreferences prefs = prefs(context);
        String css;
        // An unknown or missing preset falls back to the classic style.
        switch (prefs.getString("print_template_preset", "classic")) {
            case "modern": css = MODERN_CSS; break;
            case "contrast": css = CONTRAST_CSS; break;
            // Custom CSS goes into the style block as stored; an empty value leaves only the base
            // rules.
            case "custom": css = prefs.getString("print_custom_css", ""); break;
            default: css = CLASSIC_CSS; break;
        }
        JSONObject order = new JSONObject(orderJson);
        // The @page rule sizes the page from the stored width and a 297 mm height, the same media
        // size GenericAndroidDriver asks the print service for.
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>")
                .append("@page{size:").append(prefs.getInt("print_paper_width_mm", 58)).append("mm 297mm;margin:")
                .append(prefs.getInt("print_margin_mm", 2)).append("mm}")
                .append(BASE_CSS).append(css).append("</style></head><body>")
                .append("<h1>").append(TextUtils.htmlEncode(order.optString("site_name"))).append("</h1>")
                .append("<div class=\"order\">Order #").append(TextUtils.htmlEncode(order.optString("id"))).append("</div>");
        JSONArray sections = sections(order);
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            html.append("<h2>").append(TextUtils.htmlEncode(section.optString("label"))).append("</h2><table>");
            JSONArray fields = section.optJSONArray("fields");
            for (int f = 0; fields != null && f < fields.length(); f++) {
                JSONObject field = fields.optJSONObject(f);
                // The label is encoded here and the value inside row, so each text reaching the
                // page is escaped once.
                row(html, TextUtils.htmlEncode(field.optString("label")), field.optString("value"));
            }
            JSONArray items = section.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // The name and its extras are escaped before being joined as indented divs,
                // because row takes this cell as ready HTML.
                StringBuilder name = new StringBuilder(TextUtils.htmlEncode(itemName(item)));
                JSONArray extras = item.optJSONArray("extras");
                for (int e = 0; extras != null && e < extras.length(); e++) {
                    name.append("<div class=\"extra\">+ ").append(TextUtils.htmlEncode(extras.optString(e))).append("</div>");
                }
                row(html, name.toString(), amount(item.opt("total")));
            }
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * labelHtml must already be escaped; value is plain text and escaped here.
     */
    private static void row(StringBuilder html, String labelHtml, String value) {
        html.append("<tr><td>").append(labelHtml).append("</td><td class=\"r\">")
                .append(TextUtils.htmlEncode(value)).append("</td></tr>");
    }

    /**
     * Double size is switched off before the order line, so only the site name prints large;
     * centering and bold are reset so later lines start plain.
     */
    private static EscPos header(JSONObject order) {
        return new EscPos().center(true).bold(true).doubleSize(true).line(order.optString("site_name"))
                .doubleSize(false).line("Order #" + order.optString("id")).bold(false).center(false);
    }

    private static JSONArray sections(JSONObject order) {
        // A missing or non-array "_sections" gives an empty array, so every loop over it runs zero
        // times.
        JSONArray sections = order.optJSONArray("_sections");
        return sections != null ? sections : new JSONArray();
    }

    private static String itemName(JSONObject item) {
        // qty defaults to 1 when absent: {name:"Tea"} becomes "1x Tea".
        return item.optString("qty", "1") + "x " + item.optString("name");
    }

    /** A number as money with two decimals; text as it is. */
    private static String amount(Object value) {
        // Locale.ROOT keeps the decimal point a dot whatever the device language: 3.5 becomes
        // "3.50", a string "3,50" stays as it is, and null gives empty text.
        if (value instanceof Number) return String.format(Locale.ROOT, "%.2f", ((Number) value).doubleValue());
        return value == null ? "" : value.toString();
    }

    /** Label on the left, value on the right; a value that doesn't fit goes on its own line. */
    static String twoColumns(String left, String right, int columns) {
        // Example on 32 columns: "Total" and "12.00" are 5 characters each, leaving a gap of 22,
        // so one line of exactly 32 characters.
        int gap = columns - left.length() - right.length();
        if (gap >= 1) return left + repeat(' ', gap) + right;
        // With a gap below 1 the value moves to a second line, right-aligned; a value longer than
        // the width gets no padding there.
        return left + "\n" + repeat(' ', Math.max(0, columns - right.length())) + right;
    }

    private static String repeat(char c, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(c);
        return s.toString();
    }

    /** ESC/POS commands and text, in the order given. */
    private static final class EscPos {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        EscPos() {
            // ESC @ resets the printer, then ESC t 16 selects the code page that TEXT encodes for,
            // before any text is written.
            bytes(ESC, '@', ESC, 't', 16);
        }

        EscPos bold(boolean on) { return bytes(ESC, 'E', on ? 1 : 0); }
        EscPos center(boolean on) { return bytes(ESC, 'a', on ? 1 : 0); }
        /**
         * 0x11 sets both double width and double height.
         */
        EscPos doubleSize(boolean on) { return bytes(GS, '!', on ? 0x11 : 0); }

        EscPos line(String text) {
            // getBytes with a Charset replaces characters windows-1252 cannot encode instead of
            // throwing.
            byte[] encoded = (text + "\n").getBytes(TEXT);
            out.write(encoded, 0, encoded.length);
            return this;
        }

        /** Feeds the paper past the cutter and cuts it. */
        byte[] cut() {
            // ESC d 4 feeds four lines before GS V 1, so the last printed line clears the cutter.
            return bytes(ESC, 'd', 4, GS, 'V', 1).out.toByteArray();
        }

        private EscPos bytes(int... values) {
            // ByteArrayOutputStream.write(int) keeps only the low eight bits of each value.
            for (int value : values) out.write(value);
            return this;
        }
    }
}
