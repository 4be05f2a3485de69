/*
 * Holds no state or behaviour; its only member is a public no-argument constructor.
 */
package inedifact;

/**
 * A class of the product's public package; the licence check locates the product through it.
 */
public class DefaultEdifactreaderEventListener {
    public DefaultEdifactreaderEventListener() {
    }
}
