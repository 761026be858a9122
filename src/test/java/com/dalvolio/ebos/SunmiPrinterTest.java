/*
 * Tests the SunmiPrinter Cordova plug-in end to end through PrinterHost: each test sends actions
 * as app JavaScript would, then checks the reply's status and message and the text that the
 * WoyouService stub put on its paper. The helpers build on one another: message checks for a
 * single reply with the expected status, reply parses that message as JSON, and printed expects
 * the plain success reply that print calls get. Replies exist only after PrinterHost.exec idles
 * the main looper, because the stub posts every answer there.
 */
package com.dalvolio.ebos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterTest {

    private final PrinterHost host;

    /**
     * JUnit makes a new instance for each test method, so every test gets its own host, printer
     * and empty paper, and no binding or buffer state carries over between tests.
     */
    public SunmiPrinterTest() throws Exception {
        host = new PrinterHost();
    }

    /** Sends the call, checks that it got one reply with that status, and returns the reply's message. */
    private String message(PluginResult.Status status, String action, String args) {
        List<PluginResult> replies = host.exec(action, args);
        // Exactly one reply per call is required: a callback that answers twice, or never, fails
        // here.
        assertEquals(1, replies.size());
        // getStatus returns an int, so the expected enum is compared by its ordinal.
        assertEquals(status.ordinal(), replies.get(0).getStatus());
        return replies.get(0).getMessage();
    }

    /** As message, for a reply whose message is JSON. */
    private JSONObject reply(PluginResult.Status status, String action, String args) throws Exception {
        return new JSONObject(message(status, action, args));
    }

    /**
     * This is the reply the tests expect when the stub's callback reports a run result of true.
     */
    private void printed(String action, String args) throws Exception {
        assertEquals("{\"success\":true}", reply(PluginResult.Status.OK, action, args).toString());
    }

    @Test
    public void initConnectsToThePrinterService() throws Exception {
        // Before init nothing is bound, so readiness is false and a print is refused with a
        // JSON-quoted string message.
        assertEquals(false, reply(PluginResult.Status.OK, "isPrinterReady", "[]").get("result"));
        assertEquals("\"Printer not ready\"", message(PluginResult.Status.ERROR, "printText", "[\"A\"]"));
        assertEquals("{\"success\":true}", reply(PluginResult.Status.OK, "init", "[]").toString());
        assertEquals(true, reply(PluginResult.Status.OK, "isPrinterReady", "[]").get("result"));

        // The only bind in this test comes from init, so index 0 is that connection; calling
        // onServiceDisconnected on it imitates the service going away.
        ServiceConnection connection = shadowOf(host.application).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName("woyou.aidlservice.jiuiv5", "WoyouService"));
        assertEquals(false, reply(PluginResult.Status.OK, "isPrinterReady", "[]").get("result"));
    }

    @Test
    public void hasPrinterOnlyOnASunmiT1Host() throws Exception {
        assertEquals(0, reply(PluginResult.Status.OK, "hasPrinter", "[]").get("result"));
        // Robolectric returns these overridden system properties; the result is the int 1 only for
        // brand SUNMI with model t1host, and 0 for model V2.
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
        ShadowSystemProperties.override("ro.product.model", "t1host");
        assertEquals(1, reply(PluginResult.Status.OK, "hasPrinter", "[]").get("result"));
        ShadowSystemProperties.override("ro.product.model", "V2");
        assertEquals(0, reply(PluginResult.Status.OK, "hasPrinter", "[]").get("result"));
    }

    @Test
    public void printerStateAndInfo() throws Exception {
        // The reply to init is not checked here; init only has to bind the service before the
        // calls that follow.
        host.exec("init", "[]");
        printed("printerInit", "[]");
        printed("printerSelfChecking", "[]");
        assertTrue(host.printer.paper().startsWith("SELF CHECK"));
        // The stub answers getPrintedLength through onReturnString, so the result is a string of
        // the paper length, not a number.
        assertEquals(String.valueOf(host.printer.paper().length()),
                reply(PluginResult.Status.OK, "getPrintedLength", "[]").get("result"));
        JSONObject info = reply(PluginResult.Status.OK, "getPrinterInfo", "[]").getJSONObject("result");
        assertEquals(host.printer.getPrinterSerialNo(), info.get("serialNo"));
        assertEquals(host.printer.getPrinterVersion(), info.get("version"));
        assertEquals(host.printer.getPrinterModal(), info.get("modal"));
        assertEquals(host.printer.getServiceVersion(), info.get("serviceVersion"));
    }

    @Test
    public void printsText() throws Exception {
        host.exec("init", "[]");
        // The stub accepts alignment and font name but never applies them, so nothing on the paper
        // is padded.
        printed("setAlignment", "[1]");
        printed("setFontName", "[\"monospace\"]");
        printed("printText", "[\"Hello\\n\"]");
        printed("printOriginalText", "[\"World\"]");
        printed("lineWrap", "[2]");
        // Two calls in one exec give two replies, one per callback id.
        assertEquals(2, host.exec("printText", "[\"a\"]", "printText", "[\"b\"]").size());
        // Traced: "Hello\n", then "World", then lineWrap(2) adds "\n\n", then "a" and "b", with no
        // newline added by printText.
        assertEquals("Hello\nWorld\n\nab", host.printer.paper());
    }

    @Test
    public void printsBarcodes() throws Exception {
        host.exec("init", "[]");
        printed("printBarCode", "[\"8001234567890\", 2, 162, 2, 2]");
        printed("printQRCode", "[\"order 42\", 4, 3]");
        // The stub writes each code as a bracketed text line, whatever the size arguments.
        assertEquals("[BARCODE 8001234567890]\n[QR order 42]\n", host.printer.paper());
    }

    @Test
    public void printsATableRow() throws Exception {
        host.exec("init", "[]");
        printed("printColumnsText", "[[\"Tea\", \"x1\", \"2.50\"], [6, 4, 6], [0, 1, 2]]");
        // Widths 6, 4, 6 with aligns left, centre, right: "Tea" plus 3 spaces, then 2 spare split
        // 1 before and 1 after " x1 ", then 2 spaces before "2.50".
        assertEquals("Tea    x1   2.50\n", host.printer.paper());
    }

    @Test
    public void printBufferHoldsUntilCommitted() throws Exception {
        host.exec("init", "[]");
        // Buffer calls reply with result true as well as success.
        String held = "{\"success\":true,\"result\":true}";
        assertEquals(held, reply(PluginResult.Status.OK, "enterPrinterBuffer", "[true]").toString());
        printed("printText", "[\"A\"]");
        // While buffering is on, printed text goes to the held buffer, so the paper stays empty.
        assertEquals("", host.printer.paper());
        assertEquals(held, reply(PluginResult.Status.OK, "commitPrinterBuffer", "[]").toString());
        printed("printText", "[\"B\"]");
        // Committing moved "A" to the paper but left buffering on, so "B" was held, and exiting
        // with false drops it.
        assertEquals(held, reply(PluginResult.Status.OK, "exitPrinterBuffer", "[false]").toString());
        assertEquals("A", host.printer.paper());
    }

    @Test
    public void sendsRawBytesUnderBothNames() throws Exception {
        host.exec("init", "[]");
        // The arguments are base-64 that the plug-in decodes to bytes; the stub writes those bytes
        // as ISO-8859-1 characters, in call order, as the paper check below shows.
        printed("sendRAWData", "[\"SGkK\"]");
        printed("printRaw", "[\"G0AA\"]");
        // A one-character string is not valid base-64, so the call fails and adds nothing to the
        // paper.
        assertTrue(message(PluginResult.Status.ERROR, "sendRAWData", "[\"A\"]").contains("bad base-64"));
        assertEquals("Hi\n\u001b@\0", host.printer.paper());
    }

    @Test
    public void errorsReachTheCaller() throws Exception {
        host.exec("init", "[]");
        // The stub raises code 1 with the rejected value in its message, and the plug-in passes
        // both on in an error reply whose success is false.
        JSONObject error = reply(PluginResult.Status.ERROR, "setAlignment", "[5]");
        assertEquals(false, error.get("success"));
        assertEquals(1, error.get("code"));
        assertTrue(error.getString("msg").contains("5"));

        // An action the plug-in does not know gives INVALID_ACTION, and a missing argument gives
        // JSON_EXCEPTION.
        List<PluginResult> replies = host.exec("cut", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), replies.get(0).getStatus());
        replies = host.exec("printText", "[]");
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), replies.get(0).getStatus());
        // None of the failing calls reached the paper.
        assertEquals("", host.printer.paper());
    }
}
