package net.evsavo.env;

/**
 * The hex encoding as the 001 sources name it; the same as HexCodec.
 */
public class HexEncoder extends HexCodec {
}
