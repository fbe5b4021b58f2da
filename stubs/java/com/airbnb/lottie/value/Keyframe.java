// Stand-in for Lottie's Keyframe (com.airbnb.lottie.value; Lottie ships as an AAR only): a start and an end value.
package com.airbnb.lottie.value;

public class Keyframe<T> {
    public final T startValue;
    public T endValue;

    public Keyframe(T startValue, T endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public Keyframe(T value) {
        this(value, value);
    }

    /** A keyframe whose start and end are the same value does not animate. */
    public boolean isStatic() {
        return startValue == null ? endValue == null : startValue.equals(endValue);
    }
}
