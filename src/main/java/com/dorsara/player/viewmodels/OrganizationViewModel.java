/*
 * Holds three independent observable strings, an organization name, device information and an
 * organization code, that views can read and set; all updates come from outside.
 */
package com.dorsara.player.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class OrganizationViewModel extends ViewModel {
    public final MutableLiveData<String> org_name = new MutableLiveData<>();
    public final MutableLiveData<String> deviceInfo = new MutableLiveData<>();
    public final MutableLiveData<String> org_code = new MutableLiveData<>();
}
