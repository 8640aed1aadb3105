package com.zalnovio.app.core.network.cache;

/**
 * One row of the responses table, the same fields as a cache item; a null url stands for no row.
 */
public class Response extends CacheManager.CacheItem {
}
