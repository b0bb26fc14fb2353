package com.weibo.lib.glcore;

/**
 * A render in the middle of a chain: it takes the producer's texture and size, draws, and passes
 * its own texture on (the behaviour it inherits from FBORender).
 */
public class FilterRender extends FBORender {
}
