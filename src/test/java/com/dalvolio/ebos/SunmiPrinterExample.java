package com.dalvolio.ebos;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: sends each line of a calls file, "ACTION JSON-ARGS", to the plug-in as app JavaScript
 * would, prints every reply, and at the end the paper. Run it with
 * mvn -q test -Dtest=SunmiPrinterExample -Dcalls=FILE (examples/receipt.txt when no FILE is given).
 */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterExample {

    @Test
    public void run() throws Exception {
        PrinterHost host = new PrinterHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/receipt.txt")))) {
            if (line.isBlank()) continue;
            String[] call = line.trim().split(" ", 2);
            for (PluginResult reply : host.exec(call[0], call.length > 1 ? call[1] : "[]")) {
                System.out.println(call[0] + " -> " + PluginResult.StatusMessages[reply.getStatus()]
                        + " " + reply.getMessage());
            }
        }
        System.out.println("---- paper ----");
        System.out.print(host.printer.paper());
        System.out.println("---------------");
    }
}
