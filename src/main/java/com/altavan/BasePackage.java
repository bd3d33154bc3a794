/*
 * Empty abstract class with no members, so subclasses inherit nothing.
 */
package com.altavan;

public abstract class BasePackage {
}
