/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox.
 */
package com.artifex.mupdfdemo;

/**
 * A link on a page. The light page views report no links, so it carries nothing here.
 */
public class LinkInfo {
}
