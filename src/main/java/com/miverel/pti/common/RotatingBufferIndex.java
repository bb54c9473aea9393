/*
 * Tracks a position that wraps around a buffer of bufferSize slots (2 by default), so setCurrent,
 * increment and shiftedIndex step forward or back modulo that size.
 */
package com.miverel.pti.common;

public class RotatingBufferIndex {

  private int bufferSize = 2;
  private int currentBufferIndex = 0;

  public void setBufferSize(int size) {
    bufferSize = size;
  }

  public void setCurrent(int index) {
    // Java does not manage correctly modulo for negative values
    currentBufferIndex = (index + bufferSize) % bufferSize;
  }

  public int current() {
    return currentBufferIndex;
  }

  /**
   * Example with size 3 and current 0: shiftedIndex(-1) gives (0 - 1 + 3) % 3 = 2.
   */
  public int shiftedIndex(int shift) {
    return (currentBufferIndex + shift + bufferSize) % bufferSize;
  }

  public int increment() {
    currentBufferIndex = shiftedIndex(1);
    return currentBufferIndex;
  }
}
