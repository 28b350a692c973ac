package net.evsavo.document;

import java.io.Serializable;

/**
 * No functionality yet.
 */
public class FillStyle implements Serializable {
}
