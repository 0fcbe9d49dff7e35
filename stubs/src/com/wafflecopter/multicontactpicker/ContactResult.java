/*
 * Stand-in for MultiContactPicker's com.wafflecopter.multicontactpicker.ContactResult
 * (com.github.broakenmedia:MultiContactPicker), which is not served: one picked contact, with
 * its phone numbers as the contacts provider holds them. Only the members the app calls.
 */
package com.wafflecopter.multicontactpicker;

import java.util.List;

public class ContactResult {

    private final List<String> phoneNumbers;

    ContactResult(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }
}
