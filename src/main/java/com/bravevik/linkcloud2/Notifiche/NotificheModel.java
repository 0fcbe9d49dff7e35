/*
 * ViewModel holding a string LiveData: the getter creates it on the first call and returns that
 * same object afterwards, and the setter can replace it with another.
 */
package com.bravevik.linkcloud2.Notifiche;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class NotificheModel extends ViewModel {

    private static NotificheModel INSTANCE = null;
    public MutableLiveData<String> notificheLiveData;

    public MutableLiveData<String> getNotificheLiveData() {
        if (notificheLiveData == null) {
            notificheLiveData = new MutableLiveData<String>();
        }
        return notificheLiveData;
    }

    public void setNotificheLiveData(MutableLiveData<String> notificheLiveData) {
        this.notificheLiveData = notificheLiveData;
    }
}
