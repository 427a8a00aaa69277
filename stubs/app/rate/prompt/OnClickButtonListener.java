// Stand-in for a rate-the-app library (not served under this name), written from its callers.
package app.rate.prompt;

public interface OnClickButtonListener {
    /** which is DialogInterface.BUTTON_POSITIVE (Rate), BUTTON_NEUTRAL (Later) or BUTTON_NEGATIVE (No thanks). */
    void onClickButton(int which);
}
