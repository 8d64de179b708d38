/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox.
 */
package com.artifex.mupdfdemo;

/**
 * An annotation on a page. The light page views neither show nor add annotations, so only the
 * type that their markup methods name is here.
 */
public class Annotation {

    /**
     * No constants here, unlike MuPDF, whose Type lists the annotation kinds.
     */
    public enum Type {
    }
}
