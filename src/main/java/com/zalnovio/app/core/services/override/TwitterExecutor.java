package com.zalnovio.app.core.services.override;

/**
 * Runs the Twitter services (CMS_TWITTER_USER_GET, CMS_TWITTER_QUERY_GET) that the back end
 * lists as overridable, the way DefaultServiceExecutor runs any service.
 */
public class TwitterExecutor extends DefaultServiceExecutor {
}
