/*
 * Abstract base for a text check: isValid takes the text and whether it is empty, and
 * getErrorMessage reports the message a subclass assigns.
 */
package com.rengwuxian.materialedittext.validation;

/**
 * Subclasses implement isValid; the message in errorMessage is left for them to assign.
 */
public abstract class METValidator {
    protected String errorMessage;

    public abstract boolean isValid(CharSequence text, boolean isEmpty);

    public String getErrorMessage() {
        // Returns null until a subclass assigns errorMessage.
        return errorMessage;
    }
}
