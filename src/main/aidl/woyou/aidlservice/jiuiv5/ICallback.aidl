package woyou.aidlservice.jiuiv5;

/** How the printer service answers a call that is handed this callback. */
interface ICallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
    void onRaiseException(int code, String msg);
}
