package com.dornetix.cda.Utils;

import java.io.Serializable;

/**
 * A mutable int that travels as a Serializable intent extra (the current document page).
 */
public class IntBox implements Serializable {
    public int value;
}
