/*
 * Declares an empty, final, public class with no fields or methods.
 */
package com.zennoza.vbt;

public final class DofMindApplication$$ExternalSyntheticApiModelOutline0 {
}
