/*
 * Holds an immutable pair of int dimensions, width and height, that compares by value. Changed
 * copies come from withSize. withSize$default first uses a bit mask to choose which dimensions to
 * keep from an existing size, then passes the result to withSize.
 */
package app.geometry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IntSize {
    public final int width;

    public final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Bit 0 of the mask keeps the current width and bit 1 keeps the current height; mask 3 copies
     * both, mask 0 uses width and height.
     */
    public static IntSize withSize$default(IntSize size, int width, int height, int mask, Object unused) {
        // Example: size (10, 20), width 5, height 7 and mask 1 gives (10, 7); with mask 2 it gives
        // (5, 20).
        if ((mask & 1) != 0) {
            width = size.width;
        }
        if ((mask & 2) != 0) {
            height = size.height;
        }
        return size.withSize(width, height);
    }

    @NotNull
    public final IntSize withSize(int width, int height) {
        // Always builds a new instance, so the receiver is never changed.
        return new IntSize(width, height);
    }

    public boolean equals(@Nullable Object obj) {
        // The same reference is equal at once. Null or any non-IntSize is unequal, and otherwise
        // both dimensions must match.
        if (this != obj) {
            if (obj instanceof IntSize) {
                IntSize intSize = (IntSize) obj;
                return this.width == intSize.width && this.height == intSize.height;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Example: width 2 and height 3 hash to 2 * 31 + 3 = 65.
        return Integer.hashCode(this.width) * 31 + Integer.hashCode(this.height);
    }

    @NotNull
    public String toString() {
        // Produces, for example, "Size(width=2, height=3)".
        final StringBuilder sb = new StringBuilder();
        sb.append("Size(");
        sb.append("width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(")");
        return sb.toString();
    }
}
