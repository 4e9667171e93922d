/*
 * Pairs an Android ResolveInfo with a mutable float weight, and compares, orders and hashes
 * entries by that weight alone.
 */
package com.talritor.com;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveWeight implements Comparable
{
  public final ResolveInfo resolveInfo;

  /**
   * Changing this while the entry sits in a hashed or sorted collection misplaces it.
   */
  public float weight;
  final ChooserHistoryModel owner;

  public ResolveWeight(ChooserHistoryModel model, ResolveInfo info)
  {
    owner = model;
    resolveInfo = info;
  }

  public final int compareTo(Object another)
  {
    ResolveWeight other = (ResolveWeight)another;
    // Heavier entries sort first: for non-negative weights the bit patterns order like the values,
    // so other 2.0 against this 1.0 gives a positive result.
    return Float.floatToIntBits(other.weight) - Float.floatToIntBits(weight);
  }

  @Override
  public final boolean equals(Object obj)
  {
    if(this == obj)
      return true;

    if(obj == null)
      return false;

    if(getClass() != obj.getClass())
      return false;

    ResolveWeight other = (ResolveWeight)obj;

    // The resolveInfo is ignored, so entries for different apps with equal weights are equal.
    if(Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
      return false;

    return true;
  }

  @Override
  public final int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + Float.floatToIntBits(weight);
    return result;
  }

  public final String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("resolveInfo:").append(resolveInfo.toString());
    // BigDecimal prints the float's exact binary value.
    sb.append("; weight:").append(new BigDecimal(weight));
    sb.append("]");
    return sb.toString();
  }
}
