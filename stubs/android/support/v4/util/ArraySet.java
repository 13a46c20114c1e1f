/*
 * Stand-in for the Android Support Library's ArraySet, which no registry here serves: a plain
 * java.util set, since android.util.ArraySet is final.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
