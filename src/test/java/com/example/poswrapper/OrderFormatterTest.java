package com.example.poswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class OrderFormatterTest {

    static final String ORDER = "{\"site_name\":\"Bella Cucina\",\"id\":\"1042\",\"_sections\":["
            + "{\"label\":\"Order\",\"fields\":[{\"label\":\"Payment Method\",\"value\":\"Cash <on> pickup\"}]},"
            + "{\"label\":\"Items\",\"items\":["
            + "{\"qty\":2,\"name\":\"Margherita Pizza\",\"total\":18.5,\"extras\":[\"Extra cheese\"]},"
            + "{\"qty\":1,\"name\":\"Tiramisu\",\"total\":\"7.50\"}]},"
            + "{\"label\":\"Totals\",\"fields\":[{\"label\":\"Total\",\"value\":\"26.00\"}]}]}";

    private static String text(byte[] escPos) {
        return new String(escPos, Charset.forName("windows-1252"));
    }

    @Test
    public void receiptPrintsEverySectionInColumnsOfThePaperWidth() throws Exception {
        assertEquals(32, OrderFormatter.columns(58));
        assertEquals(32, OrderFormatter.columns(79));
        assertEquals(48, OrderFormatter.columns(80));
        assertEquals(48, OrderFormatter.columns(210));

        String narrow = text(OrderFormatter.receipt(new JSONObject(ORDER), 32));
        assertTrue(narrow.contains("\u001bE\u00002x Margherita Pizza" + " ".repeat(8) + "18.50\n"));
        assertTrue(narrow.contains("\n   + Extra cheese\n"));
        assertTrue(narrow.contains("\n1x Tiramisu" + " ".repeat(17) + "7.50\n"));
        assertTrue(narrow.contains("\u001bE\u0000Payment Method" + " ".repeat(2) + "Cash <on> pickup\n"));
        assertTrue(narrow.contains("Order #1042\n"));
        assertTrue(narrow.contains("Totals\n"));
        assertTrue(narrow.endsWith("\u001bd\u0004\u001dV\u0001"));

        String wide = text(OrderFormatter.receipt(new JSONObject(ORDER), 48));
        assertTrue(wide.contains("\u001bE\u0000Total" + " ".repeat(38) + "26.00\n"));
    }

    @Test
    public void valueTooLongForTheLineGoesRightAlignedBelow() {
        assertEquals("Customer Email\n" + " ".repeat(12) + "jane.doe@example.com",
                OrderFormatter.twoColumns("Customer Email", "jane.doe@example.com", 32));
    }

    @Test
    public void labelsPrintOneLabelPerItem() throws Exception {
        String labels = text(OrderFormatter.labels(new JSONObject(ORDER), 32));
        String[] each = labels.split("\u001dV\u0001", -1);
        assertEquals(3, each.length);
        assertTrue(each[0].contains("Order #1042") && each[0].contains("2x Margherita Pizza")
                && each[0].contains("+ Extra cheese") && each[0].contains("1/2"));
        assertTrue(each[1].contains("1x Tiramisu") && each[1].contains("2/2"));
        assertFalse(each[1].contains("Margherita"));
    }

    @Test
    public void htmlFollowsTemplatePaperAndMargin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences cfg = context.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
        String classic = OrderFormatter.html(context, ORDER);
        assertTrue(classic.contains("@page{size:58mm 297mm;margin:2mm}"));
        assertTrue(classic.contains("font-family:monospace"));
        assertTrue(classic.contains("<td>Payment Method</td><td class=\"r\">Cash &lt;on&gt; pickup</td>"));
        assertTrue(classic.contains("2x Margherita Pizza<div class=\"extra\">+ Extra cheese</div></td><td class=\"r\">18.50"));
        assertTrue(classic.contains("<h2>Totals</h2>"));

        cfg.edit().putInt("print_paper_width_mm", 80).putInt("print_margin_mm", 5)
                .putString("print_template_preset", "modern").commit();
        String modern = OrderFormatter.html(context, ORDER);
        assertTrue(modern.contains("@page{size:80mm 297mm;margin:5mm}"));
        assertTrue(modern.contains("font-family:sans-serif;font-size:15px"));

        cfg.edit().putString("print_template_preset", "contrast").commit();
        assertTrue(OrderFormatter.html(context, ORDER).contains("h2{background:#000;color:#fff"));

        cfg.edit().putString("print_template_preset", "custom").putString("print_custom_css", "h1{color:red}").commit();
        String custom = OrderFormatter.html(context, ORDER);
        assertTrue(custom.contains("h1{color:red}</style>"));
        assertFalse(custom.contains("monospace"));
    }
}
