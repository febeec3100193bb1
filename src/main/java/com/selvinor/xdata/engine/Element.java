/*
 * Marker interface with no methods that makes its implementors Serializable.
 */
package com.selvinor.xdata.engine;

import java.io.Serializable;

public interface Element extends Serializable {

}
