/*
 * Mutable holder for two int values with public fields.
 */
package com.huawei.pcassistant.adapter.continuity;

public final class IntPair {

  public int first;
  public int second;


  public IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }

}
