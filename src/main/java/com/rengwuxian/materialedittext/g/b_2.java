package com.rengwuxian.materialedittext.g;

/**
 * Subclasses implement b; the message in a is left for them to assign.
 */
public abstract class b_2 {
    protected String a;

    public abstract boolean b(CharSequence text, boolean isEmpty);

    public String a() {
        // Returns null until a subclass assigns a.
        return a;
    }
}
