package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

/**
 * The device's printer service, with the members that SunmiPrinter calls. Each number keeps the
 * transaction number that the device's service dispatches by.
 */
interface IWoyouService {
    String getServiceVersion() = 2;
    void printerInit(ICallback callback) = 3;
    void printerSelfChecking(ICallback callback) = 4;
    String getPrinterSerialNo() = 5;
    String getPrinterVersion() = 6;
    String getPrinterModal() = 7;
    void getPrintedLength(ICallback callback) = 8;
    void lineWrap(int n, ICallback callback) = 9;
    void sendRAWData(in byte[] data, ICallback callback) = 10;
    void setAlignment(int alignment, ICallback callback) = 11;
    void setFontName(String typeface, ICallback callback) = 12;
    void printText(String text, ICallback callback) = 14;
    void printColumnsText(in String[] colsTextArr, in int[] colsWidthArr, in int[] colsAlign, ICallback callback) = 16;
    void printBarCode(String data, int symbology, int height, int width, int textposition, ICallback callback) = 18;
    void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) = 19;
    void printOriginalText(String text, ICallback callback) = 20;
    void commitPrinterBuffer() = 21;
    void enterPrinterBuffer(boolean clean) = 26;
    void exitPrinterBuffer(boolean commit) = 27;
}
