/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox.
 */
package com.artifex.mupdfdemo;

/**
 * What a tap hit on a page. The light page views report every tap on the event bus and answer
 * null (nothing hit), so no kind is needed here.
 */
public enum Hit {
}
