package com.bravevik.linkcloud2.cloudinterface.RestAPIData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the cloud reset request (the time it was asked, in seconds): a new value makes the screen reconnect.
 */
public class CloudResetModel extends ViewModel {

    private final MutableLiveData<String> cloudResetLD = new MutableLiveData<>();

    public MutableLiveData<String> getCloudResetLD() {
        return cloudResetLD;
    }
}
