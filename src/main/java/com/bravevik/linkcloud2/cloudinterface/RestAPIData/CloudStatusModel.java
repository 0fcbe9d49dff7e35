package com.bravevik.linkcloud2.cloudinterface.RestAPIData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the cloud status as JSON text (CloudStatus.toString), posted from the WebSocket thread.
 */
public class CloudStatusModel extends ViewModel {

    private final MutableLiveData<String> cloudStatusLD = new MutableLiveData<>();

    public MutableLiveData<String> getCloudStatusLD() {
        return cloudStatusLD;
    }
}
