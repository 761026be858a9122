package com.dalvolio.ebos;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import woyou.aidlservice.jiuiv5.WoyouService;

/**
 * Does the host's part for the example and the tests: binds the stand-in printer service for the
 * service's intent, builds Cordova's PluginManager from res/xml/config.xml, and sends calls as app
 * JavaScript's cordova.exec would. The activity and the web view are mocks; the web view keeps
 * the replies.
 */
class PrinterHost {

    final WoyouService printer = new WoyouService();
    final Application application = RuntimeEnvironment.getApplication();
    private final List<PluginResult> replies = new ArrayList<>();
    private final PluginManager pluginManager;
    private int callbackId;

    PrinterHost() throws Exception {
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("woyou.aidlservice.jiuiv5", "WoyouService"), printer);
        AppCompatActivity activity = mock(AppCompatActivity.class);
        when(activity.getApplicationContext()).thenReturn(application);
        CordovaInterface cordova = mock(CordovaInterface.class);
        when(cordova.getActivity()).thenReturn(activity);
        CordovaWebView webView = mock(CordovaWebView.class);
        doAnswer(call -> replies.add(call.getArgument(0))).when(webView).sendPluginResult(any(), anyString());
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
    }

    /**
     * Calls each ACTION with its ARGS (a JSON array), given as pairs, and returns the replies that
     * they got once the main looper is idle.
     */
    List<PluginResult> exec(String... actionsAndArgs) {
        replies.clear();
        for (int i = 0; i < actionsAndArgs.length; i += 2) {
            pluginManager.exec("SunmiPrinter", actionsAndArgs[i], "SunmiPrinter" + ++callbackId, actionsAndArgs[i + 1]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(replies);
    }
}
