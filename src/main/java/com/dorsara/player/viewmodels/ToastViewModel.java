/*
 * Carries one observable message string, which UrlViewModel posts to from its background worker
 * thread.
 */
package com.dorsara.player.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ToastViewModel extends ViewModel {
    public final MutableLiveData<String> message = new MutableLiveData<>();
}
