/*
 * Value object carrying one string, set once in the constructor.
 */
package com.dalrevik.chilat.sa;

/**
 * A status page that was fetched but could not be read. html is the stream address the page was
 * looked up for, the value the screen keeps in lastBadHtml so the same page is not fetched again.
 */
class HtmlError {
	final String html;

	HtmlError(String html) {
		this.html = html;
	}
}
