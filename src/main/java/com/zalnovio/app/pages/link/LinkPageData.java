package com.zalnovio.app.pages.link;

import com.zalnovio.app.pages.webmodule.WebModulePageData;

/**
 * A link page: its items (tabs) are a web module's, each a link, here opened in the internal
 * browser, e.g. {"link": "http://example.com"}.
 */
public class LinkPageData extends WebModulePageData {
}
