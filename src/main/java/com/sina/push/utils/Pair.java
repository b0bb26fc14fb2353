/*
 * Generic two-field value. equals compares both parts with their own equals, and hashCode combines
 * both part hashes, so equal pairs hash alike; of builds a pair with inferred types.
 */
package com.sina.push.utils;

/**
 * Immutable pair; equals and hashCode call methods on both parts, so null parts throw
 * NullPointerException.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Checks against the raw type, so pairs with any type arguments compare equal when their
        // parts do, and a null o is rejected here.
        if (!(o instanceof Pair)) return false;
        final Pair other;
        try {
            other = (Pair) o;
        } catch (ClassCastException e) {
            return false;
        }
        return first.equals(other.first) && second.equals(other.second);
    }

    @Override
    public int hashCode() {
        // Example: parts with hashes 1 and 2 give (31*17+1)*31+2 = 16370.
        int PRIME = 31;
        int result = 17;
        result = PRIME * result + this.first.hashCode();
        result = PRIME * result + this.second.hashCode();
        return result;
    }

    public static <A, B> Pair <A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }
}
