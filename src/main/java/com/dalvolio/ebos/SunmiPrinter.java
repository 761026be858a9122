/*
 * Exposes a printer service, reached by binding to an Android service, to JavaScript as a Cordova
 * plugin. The init action starts and binds the service, and the connection callbacks then set or
 * clear woyouService, which each printing action checks before use. execute picks a branch by
 * action name. init, hasPrinter and isPrinterReady answer at once without the service.
 * getPrinterInfo and the buffer actions answer as soon as the service call returns, and the rest
 * pass a PrinterCallback that answers later from the service. onDestroy releases the binding that
 * init made.
 */
package com.dalvolio.ebos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The fields below live as long as this plugin instance and are shared by every execute call.
 */
public class SunmiPrinter extends CordovaPlugin {

    private static String TAG = "SunmiPrinter";
    /**
     * Overwritten by every execute call, so it refers to the latest call; the immediate replies
     * use it right after it is set.
     */
    private CallbackContext printerCallbackContext;
    /**
     * Null until onServiceConnected runs after init, and set back to null on disconnect; every
     * action after isPrinterReady refuses to run while it is null.
     */
    private IWoyouService woyouService;
    /**
     * The same connection object is passed to bindService and to unbindService, which is how
     * Android matches the unbind to the earlier bind.
     */
    private ServiceConnection connService = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG,"on service dis connected");
            // Clearing the proxy makes later printing actions answer "Printer not ready" until the
            // service connects again.
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG,"on service connected");
            // asInterface wraps the raw binder in the generated interface, so its methods can be
            // called as ordinary Java calls that cross into the service.
            woyouService = IWoyouService.Stub.asInterface(service);
            Log.i(TAG,"ServiceConnected");
        }
    };



    /**
     * Returns true for every action it recognises, including those that answer only with an error,
     * and false otherwise, which Cordova reports to JavaScript as an invalid action. Arguments
     * read through args throw JSONException out of this method when missing or of the wrong type,
     * before any service call is made.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute");
        Log.d(TAG,action);
        // Holds the immediate reply; each branch that answers at once fills in success and, where
        // needed, result.
        JSONObject obj = new JSONObject();
        // Every action stores its context here for the replies that it sends at once. Replies that
        // come later through callback go to the context of the call that passed it.
        printerCallbackContext = callbackContext;
        // Built before the action is chosen, even for actions that never use it, so each call gets
        // a callback bound to its own context.
        ICallback callback = new PrinterCallback(callbackContext);
        // printRaw is an alias: renaming it here lets the sendRAWData branch handle both names.
        if(action.equals("printRaw")){
            action = "sendRAWData";
        }
        Log.d(TAG,action);
        if (action.equals("init")) {
            try {
                // Only requests the binding; the connection completes later, so the success sent
                // below does not mean the printer is ready. For example, isPrinterReady called
                // right after init can still report false until onServiceConnected has run.
                connectionToService();
                obj.put("success", true);
                printerCallbackContext.success(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            }
            return true;
        } else if (action.equals("hasPrinter")) {
            Log.d(TAG, "ADB_ENABLED");
            Log.d(TAG, "adb_enabled");
            // Stays 0 unless the brand and model match below; any exception during the lookup also
            // leaves it 0, and the reply still reports success.
            int hasPrinter = 0;
            try {
                Class clazz;
                final String SYSTEM_PROPERTIES_CLASS = "android.os.SystemProperties";

                // android.os.SystemProperties is not part of the public SDK, so it is reached
                // through reflection.
                clazz = Class.forName(SYSTEM_PROPERTIES_CLASS);
                // get(String) is static, so the Class object passed to invoke as the receiver is
                // ignored and the property value comes back as a String.
                Method get = clazz.getMethod("get", String.class);
                String brand = (String) get.invoke(clazz, "ro.product.brand");
                Log.d(TAG, brand);

                String model = (String) get.invoke(clazz, "ro.product.model");
                Log.d(TAG, model);
                String machineModel = Build.MODEL;
                Log.d(TAG, machineModel);

                // The version name, the serial number and Build.MODEL are only logged; the
                // decision below uses brand and model alone.
                String versionname = (String) get.invoke(clazz, "ro.version.sunmi_versionname");
                Log.d(TAG, versionname);

                String serialno = (String) get.invoke(clazz, "ro.serialno");
                if (serialno == null) serialno = "";
                Log.i(TAG, serialno);

                // Calling equals on the literals makes a null property compare false instead of
                // throwing. Both must match exactly and case-sensitively: only that one brand and
                // model pair gives 1, any other pair gives 0.
                if ("SUNMI".equals(brand) && "t1host".equals(model)) {
                    hasPrinter = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                obj.put("success", true);
                // The result is the number 0 or 1, not a boolean.
                obj.put("result", hasPrinter);
                printerCallbackContext.success(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            }


            return true;
        } else if (action.equals("isPrinterReady")) {
            try {
                obj.put("success", true);
                // True only means the binding has connected; the printer itself is not queried.
                obj.put("result", woyouService != null);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            }
            printerCallbackContext.success(obj);
            return true;
        } else if (woyouService == null) {
            // The actions below need the service, which has not connected yet or has disconnected.
            printerCallbackContext.error("Printer not ready");
            return true;
        }  else if (action.equals("printerInit")) {
            try {
                // Actions that pass callback do not answer here. The answer arrives later through
                // onRunResult, onReturnString or onRaiseException. A RemoteException is answered
                // at once with an error.
                woyouService.printerInit(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("printerSelfChecking")) {
            try {
                woyouService.printerSelfChecking(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("getPrintedLength")) {
            try {
                woyouService.getPrintedLength(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("lineWrap")) {
            // The number of lines is passed to the service as given; no range is checked here.
            int line = args.getInt(0);
            try {
                woyouService.lineWrap(line, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("getPrinterInfo")) {
            // Filled from four synchronous getters with no callback. If any one throws
            // RemoteException, the whole reply becomes one error and no partial info is sent. The
            // key "modal" is kept as written, so JavaScript must read that spelling.
            JSONObject result = new JSONObject();
            try {
                obj.put("success", true);
                result.put("serialNo", woyouService.getPrinterSerialNo());
                result.put("version", woyouService.getPrinterVersion());
                result.put("modal", woyouService.getPrinterModal());
                result.put("serviceVersion", woyouService.getServiceVersion());
                obj.put("result", result);
                printerCallbackContext.success(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("setAlignment")) {
            // The alignment code is passed through unchanged; its meaning is decided by the
            // service.
            int alignment = args.getInt(0);
            try {
                woyouService.setAlignment(alignment, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("setFontName")) {
            String typeface = args.getString(0);
            try {
                woyouService.setFontName(typeface, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("printText")) {
            String text = args.getString(0);
            try {
                woyouService.printText(text, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("printBarCode")) {
            // Arguments are positional: data, symbology, height, width and text position at
            // indexes 0 to 4, all but data read as integers.
            String data = args.getString(0);
            int symbology = args.getInt(1);
            int height = args.getInt(2);
            int width = args.getInt(3);
            int textposition = args.getInt(4);
            try {
                woyouService.printBarCode(data, symbology, height, width, textposition, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("printQRCode")) {
            // Arguments are positional: data, module size and error level.
            String data = args.getString(0);
            int modulesize = args.getInt(1);
            int errorlevel = args.getInt(2);
            try {
                woyouService.printQRCode(data, modulesize, errorlevel, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("printOriginalText")) {
            String text = args.getString(0);
            try {
                woyouService.printOriginalText(text, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("commitPrinterBuffer")) {
            try {
                // The buffer actions pass no callback; the reply is sent right after the service
                // call returns.
                woyouService.commitPrinterBuffer();
                obj.put("success", true);
                obj.put("result", woyouService != null);
                printerCallbackContext.success(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("enterPrinterBuffer")) {
            boolean clean = args.getBoolean(0);
            try {
                woyouService.enterPrinterBuffer(clean);
                obj.put("success", true);
                obj.put("result", woyouService != null);
                printerCallbackContext.success(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("exitPrinterBuffer")) {
            boolean commit = args.getBoolean(0);
            try {
                woyouService.exitPrinterBuffer(commit);
                obj.put("success", true);
                obj.put("result", woyouService != null);
                printerCallbackContext.success(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        } else if (action.equals("printColumnsText")) {
            // Three parallel arrays are copied into Java arrays one element at a time, and their
            // lengths are not compared here. For example, texts ["Tea","2"], widths [20,8] and
            // aligns [0,2] become {"Tea","2"}, {20,8} and {0,2}, where index i of each array
            // belongs to column i.
            JSONArray cols = args.getJSONArray(0);
            String[] colsTextArr = new String[cols.length()];
            for (int i = 0; i < colsTextArr.length; i++) {
                colsTextArr[i] = cols.getString(i);
            }
            JSONArray colsWidth = args.getJSONArray(1);
            int[] colsWidthArr = new int[colsWidth.length()];
            for (int i = 0; i < colsWidthArr.length; i++) {
                colsWidthArr[i] = colsWidth.getInt(i);
            }
            JSONArray colsAlign = args.getJSONArray(2);
            int[] colsAlignArr = new int[colsAlign.length()];
            for (int i = 0; i < colsAlignArr.length; i++) {
                colsAlignArr[i] = colsAlign.getInt(i);
            }
            try {
                woyouService.printColumnsText(colsTextArr, colsWidthArr, colsAlignArr, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
            return true;
        }
        else if (action.equals("sendRAWData")) {
            Log.d(TAG,"in sendRAWData");
            try {
                // getArrayBuffer decodes the argument into raw bytes; a decoding failure lands in
                // the Exception handler below and is reported with its message.
                byte[] data = args.getArrayBuffer(0);
                Log.d(TAG,"after got data");
            Log.d(TAG,"begin sendRAWData");
            // The bytes go to the service unchanged, and the outcome arrives later through
            // callback.
            woyouService.sendRAWData(data, callback);
           } catch (RemoteException e) {
                Log.e(TAG,"error in sendRAWData");
                e.printStackTrace();
                printerCallbackContext.error("Remote Exception");
            }
             catch (Exception e) {
                 Log.e(TAG,"exception");
                 e.printStackTrace();
                 printerCallbackContext.error(e.toString());
            }
            catch (Throwable e) {
                // Catches Errors as well, such as running out of memory on a large buffer, so
                // JavaScript still gets a reply; Java requires this broadest handler to come last.
                Log.e(TAG,"throwable");
                e.printStackTrace();
                printerCallbackContext.error(e.toString());
            }
            return true;
        }

        // Any action not matched above ends here.
        return false;

    }


    /**
     * startService runs before bindService, so the service keeps running apart from this binding.
     * BIND_AUTO_CREATE creates the service if it is not yet running. The application context ties
     * the binding to the app rather than to the activity; onDestroy releases it.
     */
    private void connectionToService() {
        Log.d(TAG, "connectionToService");
        Intent intent = new Intent();
        // Setting the package makes the intent explicit, which Android requires for starting or
        // binding a service on newer releases.
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        Log.d(TAG, "startService");
        cordova.getActivity().getApplicationContext().startService(intent);
        Log.d(TAG, "bindService");
        // Calling init again repeats both the start and the bind with the same connection object.
        cordova.getActivity().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        try {
            // Uses the same application context and connection object as bindService, which
            // Android requires to release that binding.
            cordova.getActivity().getApplicationContext().unbindService(connService);
        } catch (IllegalArgumentException e) {
            // init never bound the service.
        }
    }

    /**
     * Each method sends one result to printerCallbackContext, the context of the call that passed
     * this callback. If a put fails, error is sent first and the later success is dropped, because
     * Cordova ignores results sent to an already finished context.
     */
    private static class PrinterCallback extends ICallback.Stub {
        /**
         * Fixed when the callback is built, unlike the outer field, so a late reply cannot go to
         * the context of a newer call.
         */
        private final CallbackContext printerCallbackContext;

        PrinterCallback(CallbackContext printerCallbackContext) {
            this.printerCallbackContext = printerCallbackContext;
        }

        /**
         * Answers through success even when success is false, so JavaScript must read the success
         * field rather than rely on which of its callbacks fired.
         */
        @Override
        public void onRunResult(boolean success) throws RemoteException {
            JSONObject info = new JSONObject();
            try {
                info.put("success", success);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            }
            printerCallbackContext.success(info);
        }

        @Override
        public void onReturnString(String result) throws RemoteException {
            JSONObject info = new JSONObject();
            try {
                info.put("success", true);
                // If result is null, put removes the key, so the reply carries only success.
                info.put("result", result);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            }
            printerCallbackContext.success(info);
        }

        /**
         * The only callback method that answers through error; the payload carries the service's
         * code and message, with success set to false.
         */
        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {
            JSONObject info = new JSONObject();
            try {
                info.put("success", false);
                info.put("code", code);
                info.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
                printerCallbackContext.error("JSON Exception");
            }
            printerCallbackContext.error(info);
        }
    }
}
