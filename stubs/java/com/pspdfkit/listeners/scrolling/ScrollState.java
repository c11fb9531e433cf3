// Stand-in for the PSPDFKit SDK (not served here).
package com.pspdfkit.listeners.scrolling;

public enum ScrollState {
    IDLE, DRAGGED, SETTLING
}
