/*
 * An ArrayList subtype that adds no members of its own.
 */
package com.fentedex.netmaster.utils;

import java.util.ArrayList;

public class ItemList<E> extends ArrayList<E> {
}
