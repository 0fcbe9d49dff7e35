package com.bravevik.linkcloud2.cloudinterface.RestAPIData;

import androidx.lifecycle.ViewModel;

/**
 * Declared by the cloud screens beside CloudStatusModel and CloudResetModel; none of its members is used.
 */
public class CloudInitModel extends ViewModel {
}
