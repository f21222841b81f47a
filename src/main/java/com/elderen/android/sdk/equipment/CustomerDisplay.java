/*
 * Base for customer-facing displays over a device of type T; it reports CUSTOMER_DISPLAY.
 * Subclasses supply the line and column counts and every text, cursor, code-page and raw-write
 * operation as a Completable.
 */
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;

public abstract class CustomerDisplay<T> extends Equipment<T> {
    public CustomerDisplay(ClientHelper clientHelper) {
        super(clientHelper);
    }

    public CustomerDisplay(ClientHelper clientHelper, T device) {
        super(clientHelper, device);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY;
    }

    public abstract int getLineCount();

    public abstract int getLineColumnCount();

    public Completable displayText(String text) {
        // What changeLine does is left to each subclass; this form always passes true.
        return displayText(text, true);
    }

    public abstract Completable displayText(String text, boolean changeLine);

    public abstract Completable setDisplayMode(int mode);

    public abstract Completable moveCursorPosition(int line, int column);

    public abstract Completable setCodePage(byte codePage);

    public abstract Completable write(byte[] data);

    public abstract Completable moveCursorUp();

    public abstract Completable moveCursorBottom();

    public abstract Completable clearDisplay();

    /**
     * Protected, so only subclasses decide when the display is initialized.
     */
    protected abstract Completable initDisplay();

    public abstract Completable moveCursorLeft();

    public abstract Completable moveCursorRight();

    public abstract Completable moveCursorDown();

    public abstract Completable moveCursorStart();

    public abstract Completable moveCursorHome();

    public abstract Completable moveCursorEnd();

    public abstract Completable clearCurrentLine();
}
