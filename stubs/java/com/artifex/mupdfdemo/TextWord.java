/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox.
 */
package com.artifex.mupdfdemo;

/**
 * A word of a page's text. The light page views offer no text selection, so it carries nothing
 * here.
 */
public class TextWord {
}
