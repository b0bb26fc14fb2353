package com.sina.push.response;

/**
 * A packet the gateway sent, as {@link com.sina.push.parser.BinMessageParser} read it.
 */
public abstract class Packet {
}
