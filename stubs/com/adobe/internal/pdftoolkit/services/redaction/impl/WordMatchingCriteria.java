// Replacement for the PDF toolkit's redaction word-matching choices.
package com.adobe.internal.pdftoolkit.services.redaction.impl;

public enum WordMatchingCriteria {
    MARKWHOLEWORD, MATCHPARTIALWORD_MARKPARTIALWORD, MATCHPARTIALWORD_MARKWHOLEWORD
}
