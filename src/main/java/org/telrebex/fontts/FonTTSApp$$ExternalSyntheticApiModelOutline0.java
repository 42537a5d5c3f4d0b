/*
 * Declares an empty final class that holds no fields or methods.
 */
package org.telrebex.fontts;

public final /* synthetic */ class FonTTSApp$$ExternalSyntheticApiModelOutline0 {
}
