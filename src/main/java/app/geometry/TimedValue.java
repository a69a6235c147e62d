/*
 * Declares reading a held value and setting its timestamp.
 */
package app.geometry;

public interface TimedValue<T> {
  T value();
  void setTimestamp(long timestamp);
}
