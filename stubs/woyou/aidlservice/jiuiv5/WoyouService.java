/*
 * Imitates the Sunmi printer service: print calls append text to a kept paper string, or to a held
 * buffer while buffering is on, and each answer is posted to the main looper so that it arrives
 * after the call returns.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;

/**
 * A plain stand-in for the printer service of a Sunmi device, which is not rebuilt here. It prints
 * onto a text "paper" that it keeps, and answers each call through the callback it is handed; like
 * the device, it answers after the call has returned, here on the main looper.
 */
public class WoyouService extends IWoyouService.Stub {

    private final StringBuilder paper = new StringBuilder();
    private final StringBuilder held = new StringBuilder();
    private boolean buffering;
    private int alignment;
    private String fontName = "";
    private final Handler answers = new Handler(Looper.getMainLooper());

    private interface Answer {
        void send() throws RemoteException;
    }

    private void answer(Answer answer) {
        answers.post(() -> {
            try {
                answer.send();
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** What has come out of the printer so far. */
    public String paper() {
        return paper.toString();
    }

    private void print(String text, ICallback callback) throws RemoteException {
        (buffering ? held : paper).append(text);
        answer(() -> callback.onRunResult(true));
    }

    @Override
    public String getServiceVersion() {
        return "stand-in 1.0";
    }

    @Override
    public String getPrinterSerialNo() {
        return "STANDIN0001";
    }

    @Override
    public String getPrinterVersion() {
        return "1.0";
    }

    @Override
    public String getPrinterModal() {
        return "T1 stand-in";
    }

    @Override
    public void printerInit(ICallback callback) throws RemoteException {
        alignment = 0;
        fontName = "";
        answer(() -> callback.onRunResult(true));
    }

    @Override
    public void printerSelfChecking(ICallback callback) throws RemoteException {
        print("SELF CHECK " + getPrinterModal() + " " + getPrinterSerialNo() + " OK\n", callback);
    }

    @Override
    public void getPrintedLength(ICallback callback) throws RemoteException {
        String length = String.valueOf(paper.length());
        answer(() -> callback.onReturnString(length));
    }

    @Override
    public void lineWrap(int n, ICallback callback) throws RemoteException {
        print("\n".repeat(n), callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        print(new String(data, StandardCharsets.ISO_8859_1), callback);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        if (alignment < 0 || alignment > 2) {
            answer(() -> callback.onRaiseException(1, "alignment must be 0, 1 or 2, not " + alignment));
            return;
        }
        // Alignment and font name are stored but never applied to later text, unlike the device
        // service.
        this.alignment = alignment;
        answer(() -> callback.onRunResult(true));
    }

    @Override
    public void setFontName(String typeface, ICallback callback) throws RemoteException {
        fontName = typeface;
        answer(() -> callback.onRunResult(true));
    }

    @Override
    public void printText(String text, ICallback callback) throws RemoteException {
        print(text, callback);
    }

    @Override
    public void printOriginalText(String text, ICallback callback) throws RemoteException {
        print(text, callback);
    }

    @Override
    public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, ICallback callback)
            throws RemoteException {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < colsTextArr.length; i++) {
            String text = colsTextArr[i];
            int width = colsWidthArr[i];
            if (text.length() > width) text = text.substring(0, width);
            int space = width - text.length();
            int before = colsAlign[i] == 2 ? space : colsAlign[i] == 1 ? space / 2 : 0;
            row.append(" ".repeat(before)).append(text).append(" ".repeat(space - before));
        }
        print(row + "\n", callback);
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textposition, ICallback callback)
            throws RemoteException {
        // Codes come out as bracketed text and all sizing arguments are ignored; the device
        // service prints an actual graphic code.
        print("[BARCODE " + data + "]\n", callback);
    }

    @Override
    public void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) throws RemoteException {
        print("[QR " + data + "]\n", callback);
    }

    @Override
    public void commitPrinterBuffer() {
        paper.append(held);
        held.setLength(0);
    }

    @Override
    public void enterPrinterBuffer(boolean clean) {
        if (clean) held.setLength(0);
        buffering = true;
    }

    @Override
    public void exitPrinterBuffer(boolean commit) {
        if (commit) paper.append(held);
        held.setLength(0);
        buffering = false;
    }
}
