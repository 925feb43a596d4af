package com.telsaren.model;

/**
 * An object a cursor can hold.
 */
public interface GraphObject {
}
