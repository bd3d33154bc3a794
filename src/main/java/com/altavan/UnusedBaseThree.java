/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.altavan;

public abstract class UnusedBaseThree {
}
