/*
 * Stand-in for MultiContactPicker's com.wafflecopter.multicontactpicker.LimitColumn
 * (com.github.broakenmedia:MultiContactPicker), which is not served: which contacts the picker
 * offers; NONE (all of them) is the one the app uses. Only the members the app calls.
 */
package com.wafflecopter.multicontactpicker;

public enum LimitColumn {
    NONE
}
