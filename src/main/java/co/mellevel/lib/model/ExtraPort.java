/*
 * Concrete Port adding only a serialization version; its state is the public fields inherited from
 * Port.
 */
package co.mellevel.lib.model;

public class ExtraPort extends Port {

    private static final long serialVersionUID = 1L;
}
