/*
 * Declares an empty final class with no fields or methods.
 */
package com.prirorio.esysta.entity;

public final class Marker {
}
