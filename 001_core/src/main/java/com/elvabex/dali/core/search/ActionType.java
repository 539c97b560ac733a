package com.elvabex.dali.core.search;

/**
 * Represents the type of action that would have led to an object update.
 */
public enum ActionType {
   /**
    * Reordering these constants changes their ordinal() values.
    */
   CREATE, UPDATE, DELETE
}
