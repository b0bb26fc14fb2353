package com.danikula.videocache.file;

/**
 * Stand-in for danikula's AndroidVideoCache (not served): names the cache file of a URL.
 */
public interface FileNameGenerator {
    String generate(String url);
}
